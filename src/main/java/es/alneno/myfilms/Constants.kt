/*
 * Shared log tag, intent extra keys (ID and DATABASE, read by the Item activity) and eight
 * distinct integer codes numbered 1 to 8.
 */
package es.alneno.myfilms

const val TAG: String = "MyFilms"
const val ID: String = "id"
const val DATABASE: String = "database"
const val RC_SETUP: Int = 1
const val RC_SHARE_DB: Int = 2
const val RC_EXPORT_DB: Int = 3
const val RC_IMPORT_DB: Int = 4
const val RC_EXPORT_CSV: Int = 5
const val RC_IMPORT_CSV: Int = 6
const val RC_ITEM: Int = 7
const val RC_PERMISSION_WRITE: Int = 8

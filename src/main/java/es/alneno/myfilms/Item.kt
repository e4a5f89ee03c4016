/*
 * Immutable film record; date holds epoch milliseconds, as the Item activity formats and parses
 * it.
 */
package es.alneno.myfilms

data class Item(val id: Int, val title: String, val date: Long, val filer: String, val page: Int)

/*
 * Robolectric tests of Main's whole-database menu actions: sharing a copy of the SQLite file,
 * exporting and importing it, deleting all films, and exporting and importing CSV. Each test seeds
 * films with store, opens Main and picks a toolbar menu entry. It then plays the system's or
 * user's part, such as granting the permission, answering the picker with the cache file document,
 * or tapping the snackbar's OK. Last it checks the rows, the written file or the latest toast.
 */
package es.alneno.myfilms

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import es.alneno.myfilms.activities.Main
import es.alneno.myfilms.databases.FilmDataBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.DateFormat

@RunWith(RobolectricTestRunner::class)
class DataBaseJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val dataBase = FilmDataBase(context)
    /**
     * Every picker answer in these tests points at this one cache file, which the export tests
     * read and the import tests fill first.
     */
    private val document = File(context.cacheDir, "document")

    /**
     * Reads the Title column straight from a database file with plain SQLite, apart from
     * FilmDataBase, in whatever order SQLite returns rows without ORDER BY; a NULL title would end
     * the list there.
     */
    private fun titlesIn(file: File) =
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT Title FROM MyFilmsTable", null).use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList() }
        }

    /**
     * The picker Main started with [requestCode] returns [document].
     */
    private fun Main.pick(requestCode: Int, action: String) {
        val picker = shadowOf(this).nextStartedActivityForResult
        assertEquals(listOf(requestCode, action), listOf(picker.requestCode, picker.intent.action))
        shadowOf(this).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(document)))
        // Runs the work Main posted to the main looper, so its handling of the result is done
        // before the test checks anything.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun shareACopyOfTheDatabase() {
        dataBase.store("Alien", "Brazil")
        val main = openMain()
        main.clickMenu(R.string.sShareDataBase)
        // Nothing is shared yet: Main first asks for write permission, and the grant below carries
        // the job on.
        assertEquals(RC_PERMISSION_WRITE, shadowOf(main).lastRequestedPermission.requestCode)
        val sharer = ComponentName("org.share", "org.share.Send")
        // Adds an activity that accepts ACTION_SEND of any type, so the share intent has somewhere
        // to resolve.
        shadowOf(main.packageManager).addActivityIfNotPresent(sharer)
        shadowOf(main.packageManager).addIntentFilterForActivity(sharer,
            IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("*/*") })
        main.onRequestPermissionsResult(RC_PERMISSION_WRITE, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            intArrayOf(PackageManager.PERMISSION_GRANTED))

        val share = shadowOf(main).nextStartedActivityForResult
        assertEquals(listOf(RC_SHARE_DB, Intent.ACTION_SEND), listOf(share.requestCode, share.intent.action))
        val uri = share.intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("es.alneno.myfilms.provider", uri.authority)
        // The shared Uri is served under the app's provider authority; its last segment names the
        // copy in the app's external Downloads folder.
        val copy = File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), uri.lastPathSegment!!)
        assertTrue(copy.name, copy.name.matches(Regex("MyFilms_\\d{8}_\\d{6}\\.sqlite")))
        assertEquals(listOf("Alien", "Brazil"), titlesIn(copy))
        shadowOf(main).receiveResult(share.intent, Activity.RESULT_OK, null)
        // Once the share screen returns, Main removes the copy.
        assertFalse(copy.exists())
    }

    @Test
    fun exportTheDatabase() {
        dataBase.store("Alien", "Brazil")
        val main = openMain()
        main.clickMenu(R.string.sExportDataBase)
        main.pick(RC_EXPORT_DB, Intent.ACTION_CREATE_DOCUMENT)
        assertEquals(listOf("Alien", "Brazil"), titlesIn(document))
        assertEquals(main.getString(R.string.sDBExported), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun importADatabase() {
        dataBase.store("Alien", "Brazil")
        dataBase.close()
        // The database is closed first so the copied file holds both films; Casablanca, stored
        // afterwards, must be gone once the import has replaced the database.
        context.getDatabasePath(FilmDataBase.DB_NAME).copyTo(document)
        dataBase.delete()
        dataBase.store("Casablanca")
        val main = openMain()
        main.clickMenu(R.string.sImportDataBase)
        main.pick(RC_IMPORT_DB, Intent.ACTION_GET_CONTENT)
        // The import only happens after the user confirms the snackbar's question.
        main.clickSnackbarOk(R.string.sAskImportDB)
        assertEquals(listOf("Alien", "Brazil"), main.rows().map { it.substringBefore(';') })
        assertEquals(main.getString(R.string.sDBImported), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deleteAllFilms() {
        dataBase.store("Alien", "Brazil")
        val main = openMain()
        main.clickMenu(R.string.sDeleteDataBase)
        main.clickSnackbarOk(R.string.sAskDeleteDataBase)
        assertEquals(listOf<String>(), main.rows())
        assertEquals("0 items", main.subtitle())
    }

    @Test
    fun exportCsv() {
        dataBase.store("Alien", "Brazil")
        val main = openMain()
        main.clickMenu(R.string.sExportCSV)
        main.pick(RC_EXPORT_CSV, Intent.ACTION_CREATE_DOCUMENT)
        // Dates are written in the default locale's short format. store gave Alien day 0 and
        // Brazil day 1 (86,400,000 ms), with filer Fi and page i, and ids 1 and 2.
        val shortDate = DateFormat.getDateInstance(DateFormat.SHORT)
        assertEquals("Id;Title;Date;Filer;Page\r\n1;Alien;${shortDate.format(0L)};F0;0\r\n" +
                "2;Brazil;${shortDate.format(86_400_000L)};F1;1\r\n", document.readText())
        assertEquals(main.getString(R.string.sCSVExported), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun importCsv() {
        dataBase.store("Casablanca")
        // The header line is skipped, the three-field line "2;Short;line" is dropped and the page
        // "x" becomes 0. The Id column is not used, so the two films get ids 2 and 3 after
        // Casablanca's 1, even though the file gives both id 1.
        document.writeText("Id;Title;Date;Filer;Page\r\n1;Alien;5/25/79;Box 1;12\r\n2;Short;line\r\n1;Brazil;1/2/85;Box 2;x\r\n")
        val main = openMain()
        main.clickMenu(R.string.sImportCSV)
        main.pick(RC_IMPORT_CSV, Intent.ACTION_GET_CONTENT)
        assertEquals(listOf("Casablanca", "Alien;5/25/79;Box 1;12", "Brazil;1/2/85;Box 2;0"),
            main.rows().mapIndexed { i, row -> if (i == 0) row.substringBefore(';') else row })
        assertEquals(listOf(2, 3), listOf(dataBase.toItem(2)!!.id, dataBase.toItem(3)!!.id))
        assertEquals(main.getString(R.string.sCSVImported), ShadowToast.getTextOfLatestToast())
    }
}

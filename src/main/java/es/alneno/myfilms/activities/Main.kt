/*
 * Shows the film records from FilmDataBase in a RecyclerView, filtered by a toolbar SearchView and
 * ordered and laid out by Settings. Menu actions launch the Item and Settings activities, the
 * system document pickers and a share intent. Their results come back to onActivityResult under
 * the RC_* codes and lead to raw SQLite file copies or CSV export and import, each followed by
 * updateFilmList. The search string is the filter shared by the search listeners, back handling
 * and list rebuilding. filmDataBase is closed before every raw file copy, and fileToDelete carries
 * the temporary share copy from the permission result to the share's return.
 */
package es.alneno.myfilms.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.snackbar.Snackbar

import es.alneno.myfilms.DATABASE
import es.alneno.myfilms.ID
import es.alneno.myfilms.Order
import es.alneno.myfilms.R
import es.alneno.myfilms.RC_EXPORT_CSV
import es.alneno.myfilms.RC_EXPORT_DB
import es.alneno.myfilms.RC_IMPORT_CSV
import es.alneno.myfilms.RC_IMPORT_DB
import es.alneno.myfilms.RC_ITEM
import es.alneno.myfilms.RC_PERMISSION_WRITE
import es.alneno.myfilms.RC_SETUP
import es.alneno.myfilms.RC_SHARE_DB
import es.alneno.myfilms.TAG
import es.alneno.myfilms.databases.FilmDataBase
import es.alneno.myfilms.databinding.MainBinding
import es.alneno.myfilms.singletons.Tools
import es.alneno.myfilms.views.FilmList

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

class Main : AppCompatActivity()
{
    /**
     * An abstract class over the listener interface, so the anonymous object below is created with
     * a constructor call and still has to override both callbacks.
     */
    abstract class OnActionExpand : MenuItem.OnActionExpandListener

    /**
     * Null means no filter. A collapsed search view stores its trimmed text here, which can be an
     * empty string rather than null, and updateFilmList passes it to toIndex.
     */
    private var search : String? = null
    /**
     * Set in onCreateOptionsMenu, so it is null until the menu has been built; the query listener
     * reaches it through a safe call.
     */
    private var menuSearch : MenuItem? = null
    private lateinit var binding : MainBinding

    private lateinit var filmDataBase : FilmDataBase
    /**
     * The temporary SQLite copy made for sharing, kept only until the share activity returns.
     */
    private var fileToDelete : File? = null

    private val menuSearchOnActionExpand = object : OnActionExpand()
    {
        // Expanding puts the current filter back into the field, so reopening search shows what
        // the list is filtered by. The false argument fills the text without submitting it.
        override fun onMenuItemActionExpand(item : MenuItem?): Boolean
        {
            Log.d(TAG, "menuSearchOnActionExpand.onMenuItemActionExpand")
            (item?.actionView as SearchView).also()
            {
                it.onActionViewExpanded()
                it.setQuery(search, false)
            }
            return true
        }

        // The filter takes effect only here. For example, "  Alien " is stored as "Alien" and the
        // list is rebuilt. Collapsing an empty field stores "" and not null.
        override fun onMenuItemActionCollapse(item : MenuItem?): Boolean
        {
            Log.d(TAG, "menuSearchOnActionExpand.onMenuItemActionCollapse")
            search = item?.actionView.let()
            {
                (it as SearchView).query.toString().trim()
            }
            updateFilmList()
            return true
        }
    }
    private val menuSearchOnQueryText = object : SearchView.OnQueryTextListener
    {
        // Submitting only collapses the view, which runs onMenuItemActionCollapse above, so the
        // query is read and applied in one place.
        override fun onQueryTextSubmit(query : String?): Boolean
        {
            menuSearch?.collapseActionView()
            return true
        }

        // Returning false leaves typing to the default handling, so the list is not filtered on
        // each keystroke.
        override fun onQueryTextChange(newText : String?): Boolean
        {
            return false
        }
    }

    override fun onCreate(savedInstanceState : Bundle?)
    {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "Main.onCreate")
        binding = MainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.tbMain)

        // The database object must exist before updateFilmList, which reads from it, and before
        // any menu action hands it on.
        filmDataBase = FilmDataBase(this)

        // The layout manager is set before the first adapter is attached by updateFilmList.
        binding.rvFilms.layoutManager = LinearLayoutManager(this)
        updateFilmList()
    }

    override fun onStart()
    {
        super.onStart()
        Log.d(TAG, "Main.onStart")
    }

    override fun onStop()
    {
        Log.d(TAG, "Main.onStop")
        super.onStop()
    }

    override fun onDestroy()
    {
        Log.d(TAG, "Main.onDestroy")
        // Closes the database object that Item activities also received through Tools.
        filmDataBase.close()
        super.onDestroy()
    }

    override fun onBackPressed()
    {
        Log.d(TAG, "Main.onBackPressed")
        // The first back press clears an active filter, including an empty-string one, and
        // refreshes the list. Only a back press with no filter leaves the activity.
        if (search != null)
        {
            search = null
            updateFilmList()
        }
        else
        {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu : Menu): Boolean
    {
        Log.d(TAG, "Main.onCreateOptionsMenu")
        menuInflater.inflate(R.menu.menu, menu)

        // Expand and query listeners are both attached to the same search item. The cast assumes
        // the item's action view is a SearchView.
        menuSearch = menu.findItem(R.id.menuSearch)
        menuSearch?.setOnActionExpandListener(menuSearchOnActionExpand)
        (menuSearch?.actionView as SearchView).setOnQueryTextListener(menuSearchOnQueryText)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onActivityResult(requestCode : Int, resultCode : Int, data : Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "Main.onActivityResult")
        // RC_PERMISSION_WRITE is used only for the permission request.
        when (requestCode)
        {
            // Settings may have changed the order or the single-line mode, so the list is rebuilt
            // whatever the result code.
            RC_SETUP ->
            {
                Log.d(TAG, "RC_SETUP")
                updateFilmList()
            }
            RC_SHARE_DB ->
            {
                Log.d(TAG, "RC_SHARE_DB")
                // RC_SHARE_DB returns from the share chooser. The temporary copy is deleted
                // whatever the result code, since the receiving app has already read it by then.
                fileToDelete?.also { if (it.delete()) Log.d(TAG, "delete OK: ${it.path}") }
                fileToDelete = null
            }
            RC_EXPORT_DB ->
            {
                Log.d(TAG, "RC_EXPORT_DB")
                if (resultCode == RESULT_OK)
                {
                    Log.d(TAG, "RESULT_OK")
                    data?.data?.also {
                        exportDB(it)
                        Toast.makeText(
                            this,
                            getString(R.string.sDBExported),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            RC_IMPORT_DB ->
            {
                Log.d(TAG, "RC_IMPORT_DB")
                if (resultCode == RESULT_OK)
                {
                    Log.d(TAG, "RESULT_OK")

                    // The snackbar is anchored to the first child of the content view. The !!
                    // throws if that view is missing.
                    val view : View? = (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
                    val snackbar = Snackbar.make(view!!, R.string.sAskImportDB, Snackbar.LENGTH_LONG)
                    // The import runs only if the user taps OK before the long snackbar goes away.
                    // The picked URI is captured by the lambda until then.
                    snackbar.setAction(R.string.sOk)
                    {
                        data?.data?.also {
                            val imported = importDB(it)
                            updateFilmList()
                            if (imported) Toast.makeText(
                                this,
                                getString(R.string.sDBImported),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                    snackbar.show()
                }
            }
            RC_EXPORT_CSV ->
            {
                Log.d(TAG, "RC_EXPORT_CSV")
                if (resultCode == RESULT_OK)
                {
                    Log.d(TAG, "RESULT_OK")
                    data?.data?.also {
                        exportCSV(it)
                        Toast.makeText(
                            this,
                            getString(R.string.sCSVExported),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            RC_IMPORT_CSV ->
            {
                Log.d(TAG, "RC_IMPORT_CSV")
                if (resultCode == RESULT_OK)
                {
                    Log.d(TAG, "RESULT_OK")
                    data?.data?.also {
                        // Every line of the file, including the header row, is passed to fromCSV.
                        filmDataBase.fromCSV(importCSV(it))
                        updateFilmList()
                        Toast.makeText( this, getString(R.string.sCSVImported), Toast.LENGTH_SHORT ).show()
                    }
                }
            }
            RC_ITEM ->
            {
                Log.d(TAG, "RC_ITEM")
                // An Item that returns without RESULT_OK leaves the list as it is.
                if (resultCode == RESULT_OK)
                {
                    Log.d(TAG, "RESULT_OK")
                    updateFilmList()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode : Int,
        permissions : Array<out String>,
        grantResults : IntArray
    )
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode)
        {
            RC_PERMISSION_WRITE ->
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                { // Permission is granted.
                    // The database is closed so that the file copied next is complete on disk.
                    // exportDB closes it again.
                    filmDataBase.close()
                    // Builds the share copy in the app's external downloads directory.
                    // MyFilms.sqlite becomes MyFilms_<yyyyMMdd_HHmmss>.sqlite, so each share gets
                    // its own name.
                    val file = File("${this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.path}/${getFileNameWithTimestamp("MyFilms.sqlite")}")
                    // A file URI lets the same ContentResolver-based exportDB write the local
                    // copy.
                    exportDB(Uri.fromFile(file))
                    // FileProvider turns the private file into a content URI that other apps can
                    // read. The authority is the package name plus ".provider".
                    val uri = FileProvider.getUriForFile(
                        this,
                        "${this.applicationContext.packageName}.provider",
                        file
                    )
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        // A wildcard type so that any app accepting a stream attachment is offered
                        // in the chooser.
                        type = "*/*"
                        putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sAppName))
                        putExtra(Intent.EXTRA_STREAM, uri)
                    }
                    if (intent.resolveActivity(packageManager) != null)
                    {
                        // The copy is remembered only when some app can take the share, and it is
                        // deleted when RC_SHARE_DB comes back.
                        fileToDelete = file
                        startActivityForResult(intent, RC_SHARE_DB)
                    }
                }
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun onClickNewItem(item : MenuItem) : Unit = newItem()

    @Suppress("UNUSED_PARAMETER")
    fun onClickSetup(item : MenuItem) : Unit = startActivityForResult(Intent(this, Settings::class.java), RC_SETUP)

    /**
     * Sharing starts with a permission request, and the copy and the share intent follow in
     * onRequestPermissionsResult under RC_PERMISSION_WRITE.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onClickShareDataBase(item : MenuItem) : Unit =
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            RC_PERMISSION_WRITE
        )

    @SuppressLint("QueryPermissionsNeeded")
    @Suppress("UNUSED_PARAMETER")
    fun onClickExportDataBase(item : MenuItem)
    {
        // The user picks where to create the file, with MyFilms.sqlite suggested as its name. The
        // chosen URI comes back under RC_EXPORT_DB.
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/*"
            putExtra(Intent.EXTRA_TITLE, "MyFilms.sqlite")
        }
        startActivityForResult(intent, RC_EXPORT_DB)
    }

    @SuppressLint("QueryPermissionsNeeded")
    @Suppress("UNUSED_PARAMETER")
    fun onClickImportDataBase(item : MenuItem)
    {
        // The picked file is not read straight away. RC_IMPORT_DB first asks for confirmation
        // because the import replaces the whole database file.
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/*"
        }
        startActivityForResult(intent, RC_IMPORT_DB)
    }

    @Suppress("UNUSED_PARAMETER")
    fun onClickDeleteDataBase(item : MenuItem)
    {
        val view : View? = (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
        // Deletion happens only when OK is tapped on the snackbar. Afterwards the list is rebuilt
        // from the emptied database.
        Snackbar.make(view!!, R.string.sAskDeleteDataBase, Snackbar.LENGTH_LONG)
            .setAction(R.string.sOk) {
                filmDataBase.delete()
                updateFilmList()
            }
            .show()
    }

    @Suppress("UNUSED_PARAMETER")
    fun onClickExportCSV(item : MenuItem)
    {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "text/*"
            // The suggested file name is the app name string followed by .csv.
            putExtra(Intent.EXTRA_TITLE, "${getString(R.string.sAppName)}.csv")
        }
        startActivityForResult(intent, RC_EXPORT_CSV)
    }

    @SuppressLint("QueryPermissionsNeeded")
    @Suppress("UNUSED_PARAMETER")
    fun onClickImportCSV(item : MenuItem)
    {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "text/*"
        }
        startActivityForResult(intent, RC_IMPORT_CSV)
    }

    @Suppress("UNUSED_PARAMETER")
    fun onClickFABNewItem(view : View) : Unit = newItem()

    /**
     * Called by FilmList with the id of the tapped record. Item receives that id under the ID key.
     */
    private fun onItemClick(id : Int)
    {
        startActivityForResult(Intent(this, Item::class.java).apply {
            putExtra(ID, id)
            // The database object is handed to Item through Tools.putObject under the key
            // DATABASE. Item saves through it and returns with RC_ITEM.
            with(Tools) { putObject(DATABASE, filmDataBase) }
        }, RC_ITEM)
    }

    /**
     * Differs from onItemClick only in sending no ID extra.
     */
    private fun newItem() = startActivityForResult(Intent(this, Item::class.java).apply {
        with(Tools) { putObject(DATABASE, filmDataBase) }
    }, RC_ITEM)

    /**
     * The name must contain a dot. For "MyFilms.sqlite", lastDotIndex is 7, so "MyFilms" and
     * "sqlite" are joined around "_" plus the timestamp.
     */
    private fun getFileNameWithTimestamp(fileName : String) : String
    {
        val sdf = SimpleDateFormat("yyyyMMdd_HHmmss")
        val currentTimestamp = sdf.format(Date())

        val lastDotIndex = fileName.lastIndexOf('.')
        return fileName.substring(0 until lastDotIndex) + "_" + currentTimestamp + "." +
                fileName.substring(lastDotIndex + 1)
    }

    /**
     * Copies the raw SQLite file byte for byte to the URI. The helper is closed first so that no
     * open connection holds unwritten data. A missing database file shows a toast instead.
     */
    private fun exportDB(uri : Uri)
    {
        Log.d(TAG, "exportDB: $uri")
        filmDataBase.close()
        try
        {
            val inputStream: InputStream = FileInputStream(this.getDatabasePath(FilmDataBase.DB_NAME))
            val outputStream: OutputStream? = contentResolver.openOutputStream(uri)
            // use closes both streams after the copy. If openOutputStream returns null, nothing is
            // copied.
            inputStream.use { input ->
                outputStream?.use {
                    input.copyTo(it)
                }
            }
        }
        catch (e : FileNotFoundException)
        {
            Toast.makeText(
                this,
                getString(R.string.sDBFileNotFound),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Overwrites the app's database file with the picked file. It returns false only when a
     * FileNotFoundException is caught, and then the caller shows no success toast.
     */
    private fun importDB(uri : Uri) : Boolean
    {
        filmDataBase.close()
        try
        {
            val inputStream: InputStream? = contentResolver.openInputStream(uri)
            val outputStream = FileOutputStream(this.getDatabasePath(FilmDataBase.DB_NAME))
            outputStream.use { output ->
                inputStream?.use {
                    it.copyTo(output)
                }
            }
            // After the copy, the helper's writable database is opened once on the new file and
            // closed again before success is reported.
            filmDataBase.writableDatabase?.close()
            return true
        }
        catch (e : FileNotFoundException)
        {
            Toast.makeText(
                this,
                getString(R.string.sDBFileNotFound),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }
    }

    /**
     * Writes a semicolon-separated file with CRLF line ends. A header row comes first, then one
     * row per record from toIndex with no filter and Order.NONE. A row reads like "3;Alien;<short
     * date>;A;12", with the date in the locale's short format. Ids for which toItem returns null
     * are skipped.
     */
    private fun exportCSV(uri : Uri)
    {
        val pfd: ParcelFileDescriptor? = contentResolver.openFileDescriptor(uri, "w")
        pfd?.use { descriptor ->
            val fileOutputStream = FileOutputStream(descriptor.fileDescriptor)

            fileOutputStream.write("Id;Title;Date;Filer;Page\r\n".toByteArray())
            val dateInstance = DateFormat.getDateInstance(DateFormat.SHORT)
            filmDataBase.toIndex(null, Order.NONE).forEach()
            {
                filmDataBase.toItem(it)?.also { item ->
                    fileOutputStream.write("$it;${item.title};${dateInstance.format(item.date)};${item.filer};${item.page}\r\n".toByteArray())
                }
            }
        }
    }

    /**
     * Returns the file's lines unchanged and in order, header included. The !! throws if the
     * resolver gives no stream.
     */
    private fun importCSV(uri : Uri) : Array<String> =
        contentResolver.openInputStream(uri).use()
        { inputStream ->
            BufferedReader(InputStreamReader(inputStream!!)).use()
            { reader ->
                val lines = mutableListOf<String>()
                var line = reader.readLine()
                while (line != null)
                {
                    lines.add(line)
                    line = reader.readLine()
                }
                lines.toTypedArray()
            }
        }

    private fun updateFilmList()
    {
        // Order and single-line mode are read from Settings on every call, so a rebuild picks up
        // changes made there.
        val order : Order = Settings.getOrder(this)
        val index : IntArray = filmDataBase.toIndex(search, order)
        val single : Boolean = Settings.getSingle(this)

        binding.rvFilms.also()
        {
            val adapter = it.adapter
            if (adapter != null)
            {
                val filmList = adapter as FilmList
                // A change of single-line mode needs a new adapter. Otherwise the existing one
                // only gets the new index through newProperties.
                if (filmList.single != single)
                {
                    it.adapter = FilmList(filmDataBase, single, index) { onItemClick(it) }
                }
                else
                {
                    filmList.newProperties(single, index)
                }
            }
            else
            {
                it.adapter = FilmList(filmDataBase, single, index) { onItemClick(it) }
            }
        }

        // The subtitle counts the filtered records. With 12 matches it reads "12 " plus the sItems
        // string.
        binding.tbMain.subtitle = index.size.toString() + " " + getString(R.string.sItems)
        // In single-line mode the date, filer and page headers are hidden but keep their space,
        // since INVISIBLE is used rather than GONE.
        binding.tvDate.visibility = if (single) View.INVISIBLE else View.VISIBLE
        binding.tvFiler.visibility = if (single) View.INVISIBLE else View.VISIBLE
        binding.tvPage.visibility = if (single) View.INVISIBLE else View.VISIBLE
    }
}

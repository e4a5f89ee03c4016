/*
 * Edits a single film record. onCreate pulls a database object from the launching intent under
 * DATABASE. If the intent also carries ID, it loads that film into the text fields; otherwise the
 * screen starts a new film. onClickUpdate rebuilds an Item from the fields and passes it to
 * fromItem, while onClickDelete removes the film once the user confirms. After either change
 * succeeds, the activity returns RESULT_OK and finishes.
 */
package es.alneno.myfilms.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.snackbar.Snackbar

import es.alneno.myfilms.DATABASE
import es.alneno.myfilms.ID
import es.alneno.myfilms.R
import es.alneno.myfilms.TAG
import es.alneno.myfilms.databases.FilmDataBase
import es.alneno.myfilms.databinding.ItemBinding
import es.alneno.myfilms.singletons.Tools

import java.text.DateFormat
import java.text.ParseException
import java.util.Calendar

class Item : AppCompatActivity() {
    private var filmDataBase: FilmDataBase? = null
    /**
     * Null while creating a new film. It is set only when toItem finds the ID, and it chooses
     * between update and insert on save.
     */
    private var item: es.alneno.myfilms.Item? = null
    private lateinit var binding: ItemBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "Item.onCreate")
        binding = ItemBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.tbItem)
        val df = DateFormat.getDateInstance(DateFormat.SHORT)
        // The Tools extension runs on this intent through with; the result may be null, so every
        // database call below uses ?.
        filmDataBase = with(Tools) { intent.getObject(DATABASE) }
        if (intent.hasExtra(ID)) {
            // A missing ID is handled by the hasExtra check above, so the 0 default is never used
            // here.
            val id = intent.getIntExtra(ID, 0)
            item = filmDataBase?.toItem(id)
            item?.let {
                binding.etTitle.setText(it.title)
                binding.etDate.setText(df.format(it.date))
                binding.etFiler.setText(it.filer)
                binding.etPage.setText(it.page.toString())
            }
        } else {
            // A new film defaults to today's date and has nothing to delete; INVISIBLE keeps the
            // button's layout space.
            binding.etDate.setText(df.format(Calendar.getInstance().time))
            binding.bDelete.visibility = View.INVISIBLE
        }
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "Item.onStart")
    }

    override fun onStop() {
        Log.d(TAG, "Item.onStop")
        super.onStop()
    }

    override fun onDestroy() {
        Log.d(TAG, "Item.onDestroy")
        super.onDestroy()
    }

    override fun onBackPressed() {
        Log.d(TAG, "Item.onBackPressed")
        super.onBackPressed()
    }

    fun onClickYouTube(view: View) {
        // Does nothing for an unsaved film. The title plus " trailer" is URL-encoded so that
        // spaces and symbols survive in the query string.
        item?.let {
            val url = "https://www.youtube.com/results?search_query="+ Uri.encode(it.title + " trailer")
            val intent = Intent(Intent.ACTION_VIEW)
            // Pinning the package sends the search to that app first.
            intent.setPackage("com.google.android.youtube")
            intent.data = Uri.parse(url)
            try {
                startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
                // If that app is absent, the same URL is sent again without a package, so any
                // other handler can open it.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
    }

    fun onClickDelete(view: View) {
        // The row is deleted only when the Snackbar action is tapped; if the user lets it time
        // out, nothing changes.
        item?.let { film ->
            Snackbar.make(view, R.string.sAskDeleteItem, Snackbar.LENGTH_LONG)
                .setAction(R.string.sOk) {
                    filmDataBase?.delete(film.id)
                    val msg = "\"" + film.title + "\" " + getString(R.string.sDeleted)
                    Toast.makeText(this@Item, msg, Toast.LENGTH_SHORT).show()
                    setResult(RESULT_OK)
                    finish()
                }.show()
        }
    }

    fun onClickUpdate(view: View) {
        try {
            val df = DateFormat.getDateInstance(DateFormat.SHORT)
            // A new film passes id 0 on the insert path.
            val id = item?.id ?: 0
            val title = binding.etTitle.text.toString()
            val date = try {
                // Text that fails to parse falls back to the current time, so an empty field
                // becomes today; a null parse result becomes 0L.
                df.parse(binding.etDate.text.toString())?.time ?: 0L
            } catch (ex: ParseException) {
                Calendar.getInstance().time.time
            }
            val filer = binding.etFiler.text.toString()
            val page = try {
                // An empty or non-numeric page, such as "abc", is stored as 0.
                binding.etPage.text.toString().toInt()
            } catch (ex: NumberFormatException) {
                0
            }
            val film = es.alneno.myfilms.Item(id, title, date, filer, page)
            item?.let {
                filmDataBase?.fromItem(film, false) // update
            } ?: run {
                filmDataBase?.fromItem(film, true) // insert
            }
            val msg = "\"" + film.title + "\" " + getString(R.string.sUpdated)
            Toast.makeText(this@Item, msg, Toast.LENGTH_SHORT).show()
            setResult(RESULT_OK)
            finish()
        } catch (ex: Exception) {
            // Any other failure is only logged: no result is set and the screen stays open.
            Log.d(TAG, "Item.onClickUpdate exception: ", ex)
        }
    }
}

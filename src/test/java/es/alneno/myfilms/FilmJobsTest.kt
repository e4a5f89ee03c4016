/*
 * Robolectric tests of single-film work done through the Item screen and of the list settings:
 * adding, editing and deleting a film, the trailer search, title search with back handling, and
 * sort order with title-only rows. Each test opens Main and triggers the action. It takes the
 * screen Main started for a result with started, works that screen through its views, then passes
 * its result back with receive. Last it checks Main's rows, subtitle, database or toast. Dates are
 * typed and compared in the default locale's short format.
 */
package es.alneno.myfilms

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.preference.ListPreference
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import es.alneno.myfilms.activities.Main
import es.alneno.myfilms.activities.Settings
import es.alneno.myfilms.databases.FilmDataBase
import es.alneno.myfilms.views.FilmList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.text.DateFormat
import java.util.Date
import es.alneno.myfilms.activities.Item as ItemScreen

@RunWith(RobolectricTestRunner::class)
class FilmJobsTest {
    private val shortDate = DateFormat.getDateInstance(DateFormat.SHORT)
    private val dataBase = FilmDataBase(RuntimeEnvironment.getApplication())

    /**
     * Fills the Item screen's four fields in the order title, date, filer, page.
     */
    private fun ItemScreen.type(title: String, date: String, filer: String, page: String) =
        listOf(R.id.etTitle to title, R.id.etDate to date, R.id.etFiler to filer, R.id.etPage to page)
            .forEach { (id, text) -> findViewById<EditText>(id).setText(text) }

    @Test
    fun addAFilmFromTheButtonAndTheMenu() {
        val main = openMain()
        // The floating action button is found by walking the window's view tree and taking the
        // first one.
        main.views().first { it is com.google.android.material.floatingactionbutton.FloatingActionButton }.performClick()
        val item = main.started(ItemScreen::class.java, RC_ITEM)
        // A new film starts with today's date in the short format, and its Delete button is
        // hidden.
        assertEquals(shortDate.format(Date()), item.first.findViewById<EditText>(R.id.etDate).text.toString())
        assertEquals(View.INVISIBLE, item.first.findViewById<View>(R.id.bDelete).visibility)
        // A page that is not a number is saved as 0, as the row below shows.
        item.first.type("Alien", "5/25/79", "Box 1", "no number")
        item.first.click("Update")
        assertEquals("\"Alien\" updated", ShadowToast.getTextOfLatestToast())
        main.receive(item)
        assertEquals(listOf("Alien;5/25/79;Box 1;0"), main.rows())
        assertEquals("1 items", main.subtitle())

        main.clickMenu(R.string.sNew)
        val second = main.started(ItemScreen::class.java, RC_ITEM)
        // An unreadable date and an empty filer are both accepted; the stored date then falls back
        // to today, which is checked at day level below.
        second.first.type("Brazil", "no date", "", "3")
        second.first.click("Update")
        main.receive(second)
        assertEquals(shortDate.format(Date()), shortDate.format(dataBase.toItem(2)!!.date))
        assertEquals("2 items", main.subtitle())
    }

    @Test
    fun openAndEditAFilm() {
        dataBase.store("Alien", "Brazil")
        val main = openMain()
        // The second row is Brazil, since rows keep storage order while the order setting is none.
        main.findViewById<RecyclerView>(R.id.rvFilms).getChildAt(1).performClick()
        val item = main.started(ItemScreen::class.java, RC_ITEM)
        // Brazil was stored second, so its date is one day (86,400,000 ms) after the epoch, with
        // filer F1 and page 1.
        assertEquals(listOf("Brazil", shortDate.format(Date(86_400_000L)), "F1", "1"),
            listOf(R.id.etTitle, R.id.etDate, R.id.etFiler, R.id.etPage).map { item.first.findViewById<EditText>(it).text.toString() })
        item.first.type("Brazil 2", "1/2/85", "Box 2", "7")
        item.first.click("Update")
        main.receive(item)
        // The stored date is the parsed short date's time, which is midnight in the default time
        // zone.
        assertEquals(Item(2, "Brazil 2", shortDate.parse("1/2/85")!!.time, "Box 2", 7), dataBase.toItem(2))
        assertEquals("Brazil 2;1/2/85;Box 2;7", main.rows()[1])
    }

    @Test
    fun deleteAFilm() {
        dataBase.store("Alien", "Brazil")
        val main = openMain()
        main.findViewById<RecyclerView>(R.id.rvFilms).getChildAt(0).performClick()
        val item = main.started(ItemScreen::class.java, RC_ITEM)
        // Delete asks first. After the snackbar's OK the film is gone, a toast names it and the
        // Item screen finishes itself.
        item.first.click("Delete")
        item.first.clickSnackbarOk(R.string.sAskDeleteItem)
        assertEquals("\"Alien\" deleted", ShadowToast.getTextOfLatestToast())
        assertTrue(item.first.isFinishing)
        main.receive(item)
        assertEquals(listOf("Brazil"), main.rows().map { it.substringBefore(';') })
        assertEquals("1 items", main.subtitle())
    }

    @Test
    fun trailerSearchInYouTubeOrAnyViewer() {
        dataBase.store("Alien")
        val main = openMain()
        // The search is the title plus " trailer", with the space encoded as %20.
        val address = Uri.parse("https://www.youtube.com/results?search_query=Alien%20trailer")
        main.findViewById<RecyclerView>(R.id.rvFilms).getChildAt(0).performClick()
        val item = main.started(ItemScreen::class.java, RC_ITEM).first
        item.click("YouTube")
        val inApp = shadowOf(item).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, address, "com.google.android.youtube"), listOf(inApp.action, inApp.data, inApp.`package`))

        // No YouTube app: a browser takes the same address.
        val browser = ComponentName("org.browser", "org.browser.View")
        shadowOf(item.packageManager).addActivityIfNotPresent(browser)
        shadowOf(item.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        // With activity checks on, an intent that nothing can resolve fails to start. The screen
        // then sends the same address without a package, and the browser takes it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        item.click("YouTube")
        val inBrowser = shadowOf(item).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, address, null), listOf(inBrowser.action, inBrowser.data, inBrowser.`package`))

        main.clickMenu(R.string.sNew)
        val newFilm = main.started(ItemScreen::class.java, RC_ITEM).first
        shadowOf(newFilm).clearNextStartedActivities()
        // A new, unsaved film starts nothing.
        newFilm.click("YouTube")
        assertNull(shadowOf(newFilm).nextStartedActivity)
    }

    @Test
    fun searchByTitle() {
        dataBase.store("Alien", "Brazil", "Aliens")
        val main = openMain()
        val search = main.findViewById<Toolbar>(R.id.tbMain).menu.findItem(R.id.menuSearch)
        search.expandActionView()
        (search.actionView as androidx.appcompat.widget.SearchView).setQuery("lien", true)
        ShadowLooper.idleMainLooper()
        // The filter matches "lien" anywhere in the title, so Brazil drops out.
        assertEquals(listOf("Alien", "Aliens"), main.rows().map { it.substringBefore(';') })
        assertEquals("2 items", main.subtitle())
        search.expandActionView()
        assertEquals("lien", (search.actionView as androidx.appcompat.widget.SearchView).query.toString())
        search.collapseActionView()

        // The first back press clears the filter and keeps Main open; only the second one finishes
        // it.
        main.onBackPressed()
        assertEquals("3 items", main.subtitle())
        assertTrue(!main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun settingsSortTheListAndShowTitlesOnly() {
        // Stored in this order, the films get dates of day 0, 1 and 2 after the epoch.
        dataBase.store("Brazil", "Alien", "Casablanca")
        val main = openMain()
        main.clickMenu(R.string.sSettings)
        val screen = main.started(Settings::class.java, RC_SETUP)
        val fragment = screen.first.supportFragmentManager.findFragmentById(R.id.fcvSettings) as es.alneno.myfilms.fragments.Settings
        val order = fragment.findPreference<ListPreference>(main.getString(R.string.keyListOrder))!!
        assertEquals("None", order.summary)
        order.performClick()
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 3, 3L)
        ShadowLooper.idleMainLooper()
        assertEquals("Date inverse", order.summary)
        // Toggles the single-list switch; afterwards Main shows titles only.
        fragment.findPreference<SwitchPreferenceCompat>(main.getString(R.string.keySingleList))!!.performClick()
        screen.first.onBackPressed()
        main.receive(screen)
        // Newest date first: Casablanca (day 2), Alien (day 1), Brazil (day 0), with titles only.
        assertEquals(listOf("Casablanca", "Alien", "Brazil"), main.rows())
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.tvDate).visibility)

        // Back to full rows in the same list; an id that is no longer stored shows an empty row.
        (main.findViewById<RecyclerView>(R.id.rvFilms).adapter as FilmList).newProperties(false, intArrayOf(3, 9))
        // Id 3 is Casablanca, stored third, so its date is two days after the epoch. Id 9's row
        // has an empty title, date and filer, and its page text reads null.
        assertEquals(listOf("Casablanca;${shortDate.format(Date(2 * 86_400_000L))};F2;2", ";;;null"), main.rows())
    }
}

package es.alneno.myfilms

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import es.alneno.myfilms.activities.Main
import es.alneno.myfilms.databases.FilmDataBase
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

// The host's part in the tests: what a user taps and sees, and the screens the system starts.

/**
 * Film i of [titles] is stored with the date i days after the epoch, filer "Fi" and page i.
 */
fun FilmDataBase.store(vararg titles: String) =
    titles.forEachIndexed { i, title -> fromItem(Item(0, title, i * 86_400_000L, "F$i", i), true) }

fun openMain(): Main = Robolectric.buildActivity(Main::class.java).setup().get()

fun Activity.views(): List<View> {
    fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else listOf()
    return all(window.decorView)
}

fun Activity.click(text: String) = views().first { it is TextView && it.text.toString() == text }.performClick()

fun Main.clickMenu(titleId: Int) {
    val menu = findViewById<Toolbar>(R.id.tbMain).menu as MenuBuilder
    val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == getString(titleId) }
    menu.performItemAction(item, 0)
}

fun Activity.clickSnackbarOk(message: Int) {
    ShadowLooper.idleMainLooper()
    assertEquals(getString(message), findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
    findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
    ShadowLooper.idleMainLooper()
}

/**
 * Starts the screen Main asked for with [requestCode], as the system would.
 */
fun <T : Activity> Main.started(screen: Class<T>, requestCode: Int): Pair<T, Intent> {
    val started = shadowOf(this).nextStartedActivityForResult
    assertEquals(requestCode, started.requestCode)
    return Robolectric.buildActivity(screen, started.intent).setup().get() to started.intent
}

/**
 * Hands the result of a finished screen back to Main.
 */
fun Main.receive(screen: Pair<Activity, Intent>) {
    shadowOf(this).receiveResult(screen.second, shadowOf(screen.first).resultCode, null)
    ShadowLooper.idleMainLooper()
}

fun Main.rows(): List<String> {
    val films = findViewById<RecyclerView>(R.id.rvFilms)
    films.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
    films.layout(0, 0, 1000, 5000)
    return (0 until films.childCount).map { row ->
        listOf(R.id.tvTitle, R.id.tvDate, R.id.tvFiler, R.id.tvPage)
            .mapNotNull { films.getChildAt(row).findViewById<TextView>(it)?.text }.joinToString(";")
    }
}

fun Main.subtitle() = supportActionBar!!.subtitle.toString()

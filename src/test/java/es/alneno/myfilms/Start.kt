package es.alneno.myfilms

import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import es.alneno.myfilms.activities.Main
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: `mvn test -Dtest=Start` opens activities.Main under Robolectric and prints its screen.
 */
@OptIn(ExperimentalStdlibApi::class)
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        val toolbar = main.findViewById<Toolbar>(R.id.tbMain)
        println("${toolbar.title} | ${toolbar.subtitle}")
        val films = main.findViewById<RecyclerView>(R.id.rvFilms)
        for (i in 0 until films.childCount) println(texts(films.getChildAt(i)).joinToString(" | "))
    }

    private fun texts(view: android.view.View): List<CharSequence> = when (view) {
        is TextView -> listOf(view.text)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }
}

package es.alneno.myfilms

import android.widget.TextView
import es.alneno.myfilms.activities.Main
import es.alneno.myfilms.databases.FilmDataBase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalStdlibApi::class)
@RunWith(RobolectricTestRunner::class)
class MainTest {
    @Test
    fun opensWithTheStoredFilmsAndTheirCount() {
        val empty = Robolectric.buildActivity(Main::class.java).setup().get()
        assertEquals("MyFilms", empty.supportActionBar!!.title)
        assertEquals("0 items", empty.supportActionBar!!.subtitle)

        FilmDataBase(RuntimeEnvironment.getApplication()).apply {
            fromItem(Item(0, "Alien", 0L, "A", 1), true)
            fromItem(Item(0, "Brazil", 0L, "B", 2), true)
        }
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        assertEquals("2 items", main.supportActionBar!!.subtitle)
        val films = main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvFilms)
        assertEquals(listOf("Alien", "Brazil"),
            (0 until films.childCount).map { films.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() })
    }
}

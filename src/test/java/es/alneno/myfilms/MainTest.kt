/*
 * Checks Main at start: the app's title, then "0 items" with no films. After two films are written
 * straight to the database, a new Main lists both and counts two.
 */
package es.alneno.myfilms

import es.alneno.myfilms.databases.FilmDataBase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainTest {
    @Test
    fun opensWithTheStoredFilmsAndTheirCount() {
        val empty = openMain()
        assertEquals("MyFilms", empty.supportActionBar!!.title)
        assertEquals("0 items", empty.subtitle())

        FilmDataBase(RuntimeEnvironment.getApplication()).apply {
            // 43,200,000 ms is noon of 1 January 1970 UTC, so the date stays on that day in any
            // time zone within twelve hours of UTC.
            fromItem(Item(0, "Alien", 43_200_000L, "A", 1), true)
            fromItem(Item(0, "Brazil", 43_200_000L, "B", 2), true)
        }
        val main = openMain()
        assertEquals("2 items", main.subtitle())
        assertEquals(listOf("Alien;1/1/70;A;1", "Brazil;1/1/70;B;2"), main.rows())
    }
}

/*
 * Checks FilmDataBase's rules on three films stored before each test, with ids 1 to 3, and checks
 * that Settings.getOrder reads the order preference.
 */
package es.alneno.myfilms

import androidx.preference.PreferenceManager
import es.alneno.myfilms.activities.Settings
import es.alneno.myfilms.databases.FilmDataBase
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Inserted in this order, the films get ids 1, 2 and 3, with dates 30, 10 and 20 ms.
     */
    private val dataBase = FilmDataBase(context).apply {
        fromItem(Item(0, "Tomcats", 30L, "A", 1), true)
        fromItem(Item(0, "Dog", 10L, "B", 2), true)
        fromItem(Item(0, "alley cat", 20L, "C", 3), true)
    }

    @Test
    fun toItemGivesNullForAnIdThatNoFilmHas() {
        assertNull(dataBase.toItem(4))
    }

    @Test
    fun fromItemUpdatesInPlaceUnderTheSameId() {
        // false updates the row with the given id instead of inserting a new one, so the count
        // stays 3.
        dataBase.fromItem(Item(2, "Dogma", 40L, "D", 9), false)
        assertEquals(Item(2, "Dogma", 40L, "D", 9), dataBase.toItem(2))
        assertEquals(Item(1, "Tomcats", 30L, "A", 1), dataBase.toItem(1))
        assertEquals(3L, dataBase.nItems())
    }

    @Test
    fun toIndexFiltersAnywhereInTheTitleAndSortsPerOrder() {
        assertArrayEquals(intArrayOf(1, 3), dataBase.toIndex("cat", Order.NONE))
        // Title order puts "alley cat" before "Tomcats", so case is ignored; plain byte order
        // would put the capital T first.
        assertArrayEquals(intArrayOf(3, 1), dataBase.toIndex("cat", Order.TITLE))
        assertArrayEquals(intArrayOf(3, 2, 1), dataBase.toIndex(null, Order.TITLE))
        // Dates 10, 20 and 30 give ids 2, 3, 1; the inverse order gives 1, 3, 2.
        assertArrayEquals(intArrayOf(2, 3, 1), dataBase.toIndex(null, Order.DATE))
        assertArrayEquals(intArrayOf(1, 3, 2), dataBase.toIndex(null, Order.DATE_INVERSE))
    }

    @Test
    fun getOrderReadsBackTheStoredOrderName() {
        assertEquals(Order.NONE, Settings.getOrder(context))
        // The order is kept as the enum constant's name under keyListOrder; with nothing stored it
        // reads as NONE.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(context.getString(R.string.keyListOrder), "DATE_INVERSE").commit()
        assertEquals(Order.DATE_INVERSE, Settings.getOrder(context))
    }
}

package es.alneno.myfilms

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: `mvn test -Dtest=Start` opens activities.Main under Robolectric and prints its screen.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val main = openMain()
        println("${main.supportActionBar!!.title} | ${main.subtitle()}")
        main.rows().forEach(::println)
    }
}

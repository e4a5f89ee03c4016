/*
 * Hosts the settings screen's toolbar and layout. The companion helpers read the default shared
 * preferences, so other code can get the single-list flag and the list order without opening this
 * activity.
 */
package es.alneno.myfilms.activities

import android.content.Context
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import es.alneno.myfilms.Order
import es.alneno.myfilms.R
import es.alneno.myfilms.TAG
import es.alneno.myfilms.databinding.SettingsBinding

class Settings : AppCompatActivity() {
    private lateinit var binding: SettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "Settings.onCreate")
        binding = SettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.tbSettings)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "Settings.onDestroy")
    }

    companion object {
        fun getSingle(context: Context): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // Returns false when the key has never been written.
            return prefs.getBoolean(context.getString(R.string.keySingleList), false)
        }

        fun getOrder(context: Context): Order {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // The stored value is an Order constant's name; when the key is missing, the name of
            // fragments.Settings.ORDER is used instead.
            val order = prefs.getString(context.getString(R.string.keyListOrder), es.alneno.myfilms.fragments.Settings.ORDER.toString())
            // valueOf needs an exact constant name; for example, "DATE" gives Order.DATE, and any
            // other string throws IllegalArgumentException.
            return Order.valueOf(order ?: es.alneno.myfilms.fragments.Settings.ORDER.toString())
        }
    }
}

/*
 * Loads the screen from R.xml.settings and gives the list order preference one shared change
 * listener. It then calls that listener once by hand with the stored value, so the summary is
 * right before the user changes anything. The listener shows a ListPreference's display entry for
 * the value and shows the raw value for any other preference.
 */
package es.alneno.myfilms.fragments

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import es.alneno.myfilms.Order
import es.alneno.myfilms.R

/**
 * Preference screen; keeps the summary of the list order preference in sync with its value.
 */
class Settings : PreferenceFragmentCompat() {

    companion object {
        val ORDER = Order.NONE
    }

    private val preferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
        when(preference) {
            is ListPreference -> {
                val index = preference.findIndexOfValue(newValue.toString())
                // findIndexOfValue gives -1 for a value not among the entry values, so an unknown
                // stored value clears the summary to null instead of indexing out of range.
                preference.summary = if (index>=0) preference.entries[index] else null
            }
            else -> preference?.summary = newValue.toString()
        }
        // Returning true accepts the change, so the new value is still saved after the summary is
        // updated.
        true
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings, rootKey)

        val listOrderPreference = findPreference<ListPreference>(getString(R.string.keyListOrder))
        listOrderPreference?.onPreferenceChangeListener = preferenceChangeListener
        listOrderPreference?.let{updatePreference(it, ORDER.toString())}

        activity?.setTheme(R.style.PreferenceSettings)
    }

    private fun updatePreference(preference: Preference, defaultValue: String?) {
        // getString returns defaultValue only when nothing is stored under the key, here the text
        // of Order.NONE.
        val savedValue = PreferenceManager.getDefaultSharedPreferences(preference.context).getString(preference.key, defaultValue)
        preferenceChangeListener.onPreferenceChange(preference, savedValue)
    }
}

package es.alneno.myfilms.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.Toolbar
import es.alneno.myfilms.R

/**
 * Written by hand in place of the view binding the Android build generates from layout/settings.xml.
 */
class SettingsBinding private constructor(val root: View) {
    val tbSettings: Toolbar = root.findViewById(R.id.tbSettings)

    companion object {
        fun inflate(inflater: LayoutInflater) = SettingsBinding(inflater.inflate(R.layout.settings, null, false))
    }
}

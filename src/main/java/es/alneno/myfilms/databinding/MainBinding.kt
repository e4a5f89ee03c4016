/*
 * Inflates the main layout without a parent and finds its toolbar, the film list and three text
 * views once, as typed fields. An id missing from the layout makes construction throw, because the
 * null cannot go into a non-null property.
 */
package es.alneno.myfilms.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import es.alneno.myfilms.R

/**
 * Written by hand in place of the view binding the Android build generates from layout/main.xml.
 */
class MainBinding private constructor(val root: View) {
    val tbMain: Toolbar = root.findViewById(R.id.tbMain)
    val rvFilms: RecyclerView = root.findViewById(R.id.rvFilms)
    val tvDate: TextView = root.findViewById(R.id.tvDate)
    val tvFiler: TextView = root.findViewById(R.id.tvFiler)
    val tvPage: TextView = root.findViewById(R.id.tvPage)

    companion object {
        fun inflate(inflater: LayoutInflater) = MainBinding(inflater.inflate(R.layout.main, null, false))
    }
}

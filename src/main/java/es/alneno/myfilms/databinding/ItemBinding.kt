/*
 * Inflates the item layout without a parent and finds its toolbar, four text fields and delete
 * button once, as typed fields. A view the layout lacks makes construction throw, since
 * findViewById's null cannot go into these non-null properties.
 */
package es.alneno.myfilms.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import es.alneno.myfilms.R

/**
 * Written by hand in place of the view binding the Android build generates from layout/item.xml.
 */
class ItemBinding private constructor(val root: View) {
    val tbItem: Toolbar = root.findViewById(R.id.tbItem)
    val etTitle: EditText = root.findViewById(R.id.etTitle)
    val etDate: EditText = root.findViewById(R.id.etDate)
    val etFiler: EditText = root.findViewById(R.id.etFiler)
    val etPage: EditText = root.findViewById(R.id.etPage)
    val bDelete: Button = root.findViewById(R.id.bDelete)

    companion object {
        fun inflate(inflater: LayoutInflater) = ItemBinding(inflater.inflate(R.layout.item, null, false))
    }
}

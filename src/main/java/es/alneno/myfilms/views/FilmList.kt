/*
 * Adapts an array of film ids to a RecyclerView. Each position maps through index to a database
 * id, and the holder fetches that item with FilmDataBase.toItem. In single mode only the title is
 * filled; otherwise date, filer and page are filled too. newProperties swaps the mode and ids and
 * rebinds everything, and the mode picks both the layout and the view type.
 */
package es.alneno.myfilms.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import es.alneno.myfilms.R
import es.alneno.myfilms.databases.FilmDataBase
import es.alneno.myfilms.singletons.Tools
import java.text.DateFormat

class FilmList(
    private val filmDataBase: FilmDataBase,
    single: Boolean,
    private var index: IntArray,
    private val onItemClick: (Int) -> Unit
) : RecyclerView.Adapter<FilmList.ViewHolder>(){

    /**
     * Readable from outside but changed only through newProperties, which also refreshes the list.
     */
    var single: Boolean = single
        private set

    class ViewHolder(private val view: View, private val filmDataBase: FilmDataBase, private val single: Boolean, private val onItemClick: (Int) -> Unit) : RecyclerView.ViewHolder(view) {
        /**
         * id is a database id, not a position, and the click callback receives that same id.
         */
        fun bindItem(id: Int) {
            val item = filmDataBase.toItem(id)
            view.findViewById<TextView>(R.id.tvTitle).text = item?.title?.run{
                with(Tools) {
                    // Margins are in pixels: the first line has no indent and wrapped lines are
                    // indented by 32.
                    createIndentedText(0, 32)
                }
            }
            if(!single) {
                val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT)
                view.findViewById<TextView>(R.id.tvDate).text = item?.run { dateFormat.format(date) }
                view.findViewById<TextView>(R.id.tvFiler).text = item?.filer
                // When toItem gives null, page.toString() shows the literal text "null" while the
                // other fields are cleared.
                view.findViewById<TextView>(R.id.tvPage).text = item?.page.toString()
            }
            view.setOnClickListener{ onItemClick(id)}
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder{
        val inflater = LayoutInflater.from(parent.context)
        val layout = if (single) R.layout.film_list_item_single else R.layout.film_list_item
        val view = inflater.inflate(layout, parent, false)
        return ViewHolder(view, filmDataBase, single, onItemClick)
    }

    /**
     * The count is the size of index, so an empty array shows no rows.
     */
    override fun getItemCount(): Int = index.size

    // One view type per layout, so holders of the other layout are not reused after newProperties.
    override fun getItemViewType(position: Int): Int = if (single) 1 else 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(index[position])
    }

    fun newProperties(single: Boolean, index: IntArray) {
        this.single = single
        this.index = index
        notifyDataSetChanged()
    }
}

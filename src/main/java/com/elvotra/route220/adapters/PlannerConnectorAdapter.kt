/*
 * Lists Connector entries by name in a RecyclerView, marks with a check those whose id appears in
 * selectedConnectors, and narrows the list by a text query matched against the name. The filter
 * computes a subset of items, publishResults() stores it in itemsFiltered and redraws, and binding
 * and clicks both index itemsFiltered. The adapter only reads selectedConnectors, so check marks
 * change only when rows are rebound.
 */
package com.elvotra.route220.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.planner.Connector
import java.util.Locale

class PlannerConnectorAdapter(
    private val context: Context,
    private val items: ArrayList<Connector>,
    private val selectedConnectors: ArrayList<Connector>
) : RecyclerView.Adapter<PlannerConnectorAdapter.ConnectorHolder>(), Filterable {
    var onItemClick: ((Connector) -> Unit)? = null
    /**
     * Same list object as items until a non-empty query replaces it with a new list.
     */
    var itemsFiltered = items

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConnectorHolder {
        return ConnectorHolder(
            LayoutInflater.from(context).inflate(R.layout.adapter_planner_connector, parent, false)
        )
    }


    override fun getItemCount(): Int {
        return itemsFiltered.size
    }

    override fun onBindViewHolder(holder: ConnectorHolder, position: Int) {
        val item = itemsFiltered[position]
        holder.title.text = item.name ?: ""

        // Reset first because holders are reused; a row recycled from a selected connector would
        // otherwise keep its check mark.
        holder.check.visibility = View.GONE
        // Matching is by id, not object identity; the return leaves onBindViewHolder at the first
        // match, which works because forEach is inline.
        selectedConnectors.forEach {
            if (item.id == it.id) {
                holder.check.visibility = View.VISIBLE
                return
            }
        }
    }


    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charString: CharSequence?): FilterResults {
                val query = charString?.toString() ?: ""
                val result: ArrayList<Connector>
                if (query.isEmpty()) {
                    result = items
                } else {
                    val filteredList = ArrayList<Connector>()
                    val startsWith = ArrayList<Connector>()
                    for (item in items) {
                        // Case-insensitive substring match in the default locale, so query "ty"
                        // keeps a connector named "Type 2"; a null name never matches.
                        if (item.name?.lowercase(Locale.getDefault())
                                ?.contains(
                                    charString?.toString()?.lowercase(Locale.getDefault()) ?: "",
                                ) == true
                        ) {
                            startsWith.add(item)
                        }
                    }
                    filteredList.addAll(startsWith)
                    result = filteredList
                }
                val filterResults = FilterResults()
                filterResults.values = result
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                // A null result becomes an empty list, clearing the shown rows.
                itemsFiltered = if (filterResults?.values == null) ArrayList() else filterResults.values as ArrayList<Connector>
                notifyDataSetChanged()
            }
        }
    }

 inner class ConnectorHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.title)
        var check: ImageView = view.findViewById(R.id.check)

        init {
            // Ignores taps while the holder has no adapter position, otherwise reports the
            // connector at that position in the filtered list.
            view.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) onItemClick?.invoke(itemsFiltered[adapterPosition]) }
        }
    }
}

/*
 * Shows Vehicle entries in a RecyclerView, each as a title of brand and name plus a description of
 * year, variant, battery and a DC marker, and narrows them by a text query. getFilter() builds a
 * subset of items, publishResults() swaps it into itemsFiltered and redraws, and getItemCount,
 * onBindViewHolder and the CarHolder click listener all read itemsFiltered, so positions always
 * refer to the shown subset. Callers set onItemClick to receive the tapped Vehicle.
 */
package com.elvotra.route220.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.planner.Vehicle
import java.util.Locale

class PlannerCarAdapter(
    private val context: Context,
    private val items: ArrayList<Vehicle>
) : RecyclerView.Adapter<PlannerCarAdapter.CarHolder>(), Filterable {
    var onItemClick: ((Vehicle) -> Unit)? = null
    /**
     * Starts as the same list object as items, not a copy; an empty query puts that object back,
     * and any other query replaces it with a new list.
     */
    var itemsFiltered = items

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarHolder {
        return CarHolder(
            LayoutInflater.from(context).inflate(R.layout.adapter_planner_car, parent, false)
        )
    }


    override fun getItemCount(): Int {
        return itemsFiltered.size
    }

    override fun onBindViewHolder(holder: CarHolder, position: Int) {
        val item = itemsFiltered[position]
        // Null parts become empty strings, so a null brandName with name "X" shows " X" with a
        // leading space.
        holder.title.text = (item.brandName ?: "") + " " + (item.name ?: "")
        // For year "2020", null variant and batteryName "50" this yields "2020  50kWh"; a null
        // batteryName shows "?kWh".
        var desc = (item.year ?: "") + " " + (item.variant ?: "") + " " + (item.batteryName
            ?: "?") + "kWh"
        // The marker is appended only when hasDC() returns true.
        if (item.hasDC()) desc += " - DC"
        holder.desc.text = desc
    }

    /**
     * Returns true at the first element equal to item ignoring case, and false for an empty
     * collection.
     */
    fun Collection<String>.containsIgnoreCase(item: String): Boolean {
        var found = false
        if (!isEmpty()) {
            for (element in this) {
                if (element.equals(item, ignoreCase = true)) {
                    found = true
                    break
                }
            }
        }
        return found
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Runs off the main thread and builds a local result; itemsFiltered changes only in
             * publishResults, right before the view is notified.
             */
            override fun performFiltering(charString: CharSequence?): FilterResults {
                val query = charString?.toString() ?: ""
                val result: ArrayList<Vehicle>
                if (query.isEmpty()) {
                    result = items
                } else {
                    val filteredList = ArrayList<Vehicle>()
                    val startsWith = ArrayList<Vehicle>()
                    for (item in items) {
                        // Case-insensitive substring match in the default locale; a vehicle with a
                        // null searchableString never matches, and matches keep their order from
                        // items.
                        if (item.searchableString?.lowercase(Locale.getDefault())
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
                // A null result falls back to an empty list, so the view shows no rows rather than
                // failing on the cast.
                itemsFiltered = filterResults?.values?.let {
                    it as ArrayList<Vehicle>
                } ?: kotlin.run { ArrayList<Vehicle>() }
                notifyDataSetChanged()
            }
        }
    }

    inner class CarHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.title)
        var desc: TextView = view.findViewById(R.id.desc)

        init {
            // adapterPosition is NO_POSITION while the holder has no valid position, so a tap then
            // is ignored instead of indexing itemsFiltered with -1.
            view.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) onItemClick?.invoke(itemsFiltered[adapterPosition]) }
        }
    }

}

/*
 * Renders each Category as a categories_cell row: the status text holds the category name, and its
 * background is tinted with the category's color string. The holder looks up the text view once,
 * and onBindViewHolder sets both properties on every bind, so recycled rows carry nothing over.
 */
package com.elvotra.route220.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.markers.Category

class CategoriesAdapter(private val context:Context, private val categories:List<Category>):RecyclerView.Adapter<CategoriesAdapter.CategoriesHolder>() {

    inner class CategoriesHolder(view:View):RecyclerView.ViewHolder(view){
        lateinit var status : TextView


        init {
            status = view.findViewById(R.id.status)
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoriesHolder {
        return CategoriesHolder(
            LayoutInflater.from(context).inflate(R.layout.categories_cell, parent, false)
        )
    }

    override fun onBindViewHolder(holder: CategoriesHolder, position: Int) {
        val category = categories[position]
        holder.status.text = category.name
        // Color.parseColor accepts forms like "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException on a string it cannot parse, which fails the bind.
        holder.status.backgroundTintList = ColorStateList.valueOf(Color.parseColor(category.backgroundColor))
    }

    override fun getItemCount(): Int {
        return categories.size
    }

}

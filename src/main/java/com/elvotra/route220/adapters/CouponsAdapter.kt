/*
 * Shows a list of coupons in a RecyclerView, one adapter_coupon row per entry. onCreateViewHolder
 * inflates the row, and the holder looks up its child views once. onBindViewHolder then fills
 * those cached views from the coupon at the given position each time a row is shown or reused. The
 * list passed to the constructor is read by both getItemCount and binding.
 */
package com.elvotra.route220.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.coupons.Coupon

class CouponsAdapter(private val context: Context, private val items: List<Coupon>): RecyclerView.Adapter<CouponsAdapter.SubbscriptionsHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubbscriptionsHolder {
        val view= LayoutInflater.from(context).inflate(R.layout.adapter_coupon, parent, false)
        return SubbscriptionsHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size

    }

    override fun onBindViewHolder(holder: SubbscriptionsHolder, position: Int) {
        val item=items[position]
        if(item.name!=null){
            holder.title.setText(item.name)
        }
        if(item.status!=null){

            holder.status.visibility=View.VISIBLE

            // Any non-null status, whatever its value, gets the same background and empty text, so
            // the row only marks that a status is present.
            holder.status.setBackgroundDrawable(context.getDrawable(R.drawable.status_background))
            holder.status.text=""
        }else{
            holder.status.visibility=View.GONE
        }
        if(item.desc!=null){
            // The null check is on desc but the text shown comes from getDescription(). Clearing
            // the field to empty in the other branch stops a reused holder from keeping the
            // previous coupon's description.
            holder.description.setText(item.getDescription())
        }else{
            holder.description.text=""
        }
        // The last row hides its separator with INVISIBLE, which keeps its space. Every other row
        // sets VISIBLE again because holders are reused across positions.
        if(position==items.size-1){
            holder.separator.visibility=View.INVISIBLE
        }else{
            holder.separator.visibility=View.VISIBLE
        }


    }



    inner class SubbscriptionsHolder(view: View): RecyclerView.ViewHolder(view){

        lateinit var title:TextView
        lateinit var description:TextView
        lateinit var status:TextView
        lateinit var separator: View
        lateinit var imageIco: ImageView
        lateinit var rootCell: ConstraintLayout
        init {
            title=view.findViewById(R.id.titleTxt)
            description=view.findViewById(R.id.descriptionTxt)
            status=view.findViewById(R.id.statusTxt)
            separator=view.findViewById(R.id.separator)
            imageIco=view.findViewById(R.id.imageIco)
            rootCell=view.findViewById(R.id.rootCell)
        }
    }


}

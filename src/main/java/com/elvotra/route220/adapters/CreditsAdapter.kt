/*
 * Lists purchasable credit products in a RecyclerView and reports taps on them. Each row is
 * inflated from buy_credit_cell, and its views are found once in the holder. onBindViewHolder
 * fills those views from the item at that position, formatting the cost through currency and then
 * addCurrencySymbol with the selected user's currency code. A tap on a row passes that row's item
 * to onProductClick, which callers set after construction.
 */
package com.elvotra.route220.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.user.products.Item
import com.elvotra.route220.util.addCurrencySymbol
import com.elvotra.route220.util.currency
import com.elvotra.route220.util.getSelectedUser

class CreditsAdapter(private val context: Context, private val items: List<Item>): RecyclerView.Adapter<CreditsAdapter.CreditsHolder>(){
    /**
     * Callback for row taps; while it is null, taps do nothing. It is read at click time, so
     * setting it after rows already exist still takes effect.
     */
    var onProductClick :((Item)->Unit)? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CreditsHolder {
        val view= LayoutInflater.from(context).inflate(R.layout.buy_credit_cell, parent, false)
        return CreditsHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size

    }

    override fun onBindViewHolder(holder: CreditsHolder, position: Int) {
        val item=items[position]
        if(item.title!=null){
            holder.title.setText(item.title)
        }
        // Cost is shown only when both the cost and a selected user exist, because the currency
        // symbol comes from that user's currency code. Otherwise the field is left empty.
        holder.cost.setText("")
        if(item.cost!=null){
            val selectedUser=getSelectedUser(context)
            if(selectedUser!=null){
                holder.cost.setText(item.cost?.let { currency(it) }?.let { addCurrencySymbol(it,selectedUser.currencyCode) })
            }
        }
        if(item.desc!=null){
            holder.description.setText(item.desc)
        }

        // For example, with three items only position 2 hides its separator. The else branch
        // restores it on holders reused at other positions.
        if(position==items.size-1){
            holder.separator.visibility=View.INVISIBLE
        }else{
            holder.separator.visibility=View.VISIBLE
        }

    }



    inner class CreditsHolder(view: View): RecyclerView.ViewHolder(view){

        lateinit var title: TextView
        lateinit var description: TextView
        lateinit var cost: TextView
        lateinit var separator: View
        lateinit var rootCell: ConstraintLayout
        init {
            title=view.findViewById(R.id.titleTxt)
            description=view.findViewById(R.id.descriptionTxt)
            cost=view.findViewById(R.id.costTxt)
            separator=view.findViewById(R.id.separator)
            rootCell=view.findViewById(R.id.rootCell)
            view.setOnClickListener {
                // adapterPosition is NO_POSITION while a row is being removed or is not yet laid
                // out, so the check avoids indexing items with -1.
                if (adapterPosition != RecyclerView.NO_POSITION) onProductClick?.invoke(items[adapterPosition])
            }
        }
    }


}

/*
 * Shows a list of key fob offers in a RecyclerView, with one buy_keyfob_cell row per BuyKeyFob.
 * onCreateViewHolder inflates a row, and its holder looks up the row's views once and attaches a
 * tap listener. onBindViewHolder then fills the title, the description and a currency-formatted
 * cost. Taps go to the onProductClick callback, which the owner must assign; until then taps are
 * ignored.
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
import com.elvotra.route220.models.responses.keyfobs.BuyKeyFob
import com.elvotra.route220.util.addCurrencySymbol
import com.elvotra.route220.util.currency
import com.elvotra.route220.util.getSelectedUser

class BuyKeyFobAdapter(private val context: Context, private val items:List<BuyKeyFob>) :
    RecyclerView.Adapter<BuyKeyFobAdapter.KeyFobsHolder>() {

    /**
     * Set by the owner and invoked with the tapped item; while it is null, taps are dropped.
     */
    var onProductClick: ((BuyKeyFob)->Unit) ?=null
   inner class KeyFobsHolder(view: View):RecyclerView.ViewHolder(view){
       init {
           view.setOnClickListener {
               // adapterPosition can be NO_POSITION (-1) while the row is being removed or laid
               // out, so a tap in that window does nothing.
               if (adapterPosition != RecyclerView.NO_POSITION) onProductClick?.invoke(items[adapterPosition])
           }
       }
        lateinit var title:TextView
        lateinit var description:TextView
        lateinit var cost:TextView
        lateinit var separator:View
        lateinit var creditImage:ImageView
       lateinit var rootCell:ConstraintLayout

        init {
            title = view.findViewById(R.id.titleTxt)
            description = view.findViewById(R.id.descriptionTxt)
            cost = view.findViewById(R.id.costTxt)
            separator = view.findViewById(R.id.separator)
            creditImage = view.findViewById(R.id.rechargeImg)
            rootCell = view.findViewById(R.id.rootCell)
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeyFobsHolder {
        return KeyFobsHolder(
            LayoutInflater.from(context)
                .inflate(R.layout.buy_keyfob_cell, parent, false)
        )
    }
    override fun getItemCount(): Int {
        return items.size
    }
    /**
     * Each text is written only when its field is non-null, so a recycled holder can keep the text
     * of the row it showed before.
     */
    override fun onBindViewHolder(holder: KeyFobsHolder, position: Int) {
        val fob = items.get(position)
        if(fob.title != null){
            holder.title.text = fob.title
        }
        if(fob.cost != null){
            // The cost is formatted with the selected user's currency code; with no selected user,
            // the cost view is left as it was.
            val selectedUser = getSelectedUser(context)
            if (selectedUser != null){
                holder.cost.text = addCurrencySymbol(fob.cost.currency(), selectedUser.currencyCode)
            }
        }

        if(fob.desc != null){
            holder.description.text = fob.desc
        }
        // Hides the divider under the last row only; the else branch restores it because holders
        // are reused across positions.
        if (position == items.size - 1){
            holder.separator.visibility = View.INVISIBLE
        }else{
            holder.separator.visibility = View.VISIBLE
        }
    }
}

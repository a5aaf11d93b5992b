/*
 * Lists saved payment methods, each with a brand icon, a label, the method's name and a heart
 * button for the favourite. A method whose type is "Paypal" is labelled Paypal. For other methods,
 * the subtype, when present, sets both the label and the icon through returnImageCard. Tapping the
 * heart only reports the method to onFavoriteClick, and the heart's image changes only when the
 * row is bound again with an updated favourite flag. The adapter has no method of its own that
 * changes its list.
 */
package com.elvotra.route220.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.user.PaymentMethod

class PaymentMethodsAdapter(private val context: Context, private val paymentMethods: List<PaymentMethod>) :
    RecyclerView.Adapter<PaymentMethodsAdapter.PaymentMethodsHolder>() {


    /**
     * Receives the method whose heart was tapped; while it is null, taps are ignored.
     */
    var onFavoriteClick: ((PaymentMethod) -> Unit)? = null


    inner class PaymentMethodsHolder(view: View) : RecyclerView.ViewHolder(view) {



        lateinit var cardImage : ImageView

        lateinit var cardName : TextView

        lateinit var cardNumber : TextView

        lateinit var favourite : ImageButton

        lateinit var separator : View

        init {

            cardImage = view.findViewById(R.id.cardImg)

            cardName = view.findViewById(R.id.cardType)

            cardNumber = view.findViewById(R.id.cardNumber)

            favourite = view.findViewById(R.id.favourite)

            separator = view.findViewById(R.id.separator)

            favourite.setOnClickListener{
               // Skips taps while the row has no adapter position, for example during removal, so
               // paymentMethods is never indexed with -1.
               if (adapterPosition != RecyclerView.NO_POSITION) onFavoriteClick?.invoke(paymentMethods[adapterPosition])
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentMethodsHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.payment_method_cell, parent, false)
        return PaymentMethodsHolder(view)
    }

    override fun onBindViewHolder(holder: PaymentMethodsHolder, position: Int) {
        val method = paymentMethods[position]

        if (method.type == "Paypal") {

            val icon = returnImageCard("Paypal")
            if (icon != null)
                holder.cardImage.setImageDrawable(icon)
            holder.cardName.text = "Paypal"
        }
        else {
            // With no subtype, the icon and label are not set in this bind, so a recycled holder
            // keeps what it showed before.
            if (method.subtype != null) {
                val icon = returnImageCard(method.subtype.toString())
                if (icon != null)
                    holder.cardImage.setImageDrawable(icon)
                holder.cardName.text = method.subtype
            }
        }
        // Likewise, a null name leaves the previous number text in place.
        if (method.name != null) {
            holder.cardNumber.text = method.name
        }

        // Both branches set a drawable, so the heart always matches the current method's favourite
        // flag.
        if (method.favourite)
            holder.favourite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_blue_heart_30))
        else
            holder.favourite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_heart_o))


        // The last row has no separator below it
        if (position == paymentMethods.size - 1) {
            // INVISIBLE rather than GONE keeps the space the separator takes, so the last row
            // stays the same height as the others.
            holder.separator.visibility = View.INVISIBLE
        } else {
            holder.separator.visibility = View.VISIBLE
        }


    }

    /**
     * Matches brand names exactly and case-sensitively, so lowercase "visa" gets the generic card
     * icon. Every other name also falls back to that icon, so the null checks at the call site
     * matter only if ContextCompat.getDrawable returns null.
     */
    private fun returnImageCard(cardName: String): Drawable? {
        return when (cardName) {
            "Paypal" -> {
                ContextCompat.getDrawable(context, R.drawable.ic_cc_paypal)
            }
            "MasterCard" -> {
                ContextCompat.getDrawable(context, R.drawable.ic_cc_mastercard)
            }
            "Visa" -> {
                ContextCompat.getDrawable(context, R.drawable.ic_cc_visa)
            }
            else -> ContextCompat.getDrawable(context, R.drawable.ic_credit_card)
        }

    }


    override fun getItemCount(): Int {
        return paymentMethods.size
    }


}

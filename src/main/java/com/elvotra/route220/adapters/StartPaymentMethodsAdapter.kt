/*
 * Shows a user's payment options in a RecyclerView, picking the row layout from the user rather
 * than from the list. Corporate users and users counted as corporate-or-EOM see a single row.
 * Everyone else sees the credit row at position 0, followed by one payment-method row per later
 * position. Binding reads paymentMethods by position and fills only the credit and payment-method
 * rows. Button clicks are passed to the callback properties along with the PaymentMethod at the
 * row's current position.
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
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.elvotra.route220.R
import com.elvotra.route220.enums.UserTypes
import com.elvotra.route220.models.responses.user.PaymentMethod
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.util.addCurrencySymbol
import com.elvotra.route220.util.currency

class StartPaymentMethodsAdapter(private val context: Context,
                                 private val paymentMethods:List<PaymentMethod>,
                                 private val userPayload: User
                                 ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These callbacks start as null, so a click made before the owner assigns them does nothing.
     */
    var onFavouriteClick: ((PaymentMethod)->Unit)? = null
    var onAddPaymentMethod: ((PaymentMethod)->Unit)? = null
    var onCheckLadyBugClick: ((PaymentMethod)->Unit)? = null

    /**
     * These are the view type codes that getItemViewType returns and onCreateViewHolder switches
     * on.
     */
    companion object{
        const val BUY_LADY_BUGS = 0
        const val CHOOSE_PAYMENT = 1
        const val CORPORATE = 2
        const val EOM = 3
    }

    /**
     * Any code other than BUY_LADY_BUGS, CHOOSE_PAYMENT or EOM gets the corporate layout, so
     * CORPORATE is handled by the else branch.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType){
            BUY_LADY_BUGS -> {
                val view = LayoutInflater.from(context).inflate(R.layout.start_buy_lady_bugs,parent,false)
                LadyBugHolder(view)
            }
            CHOOSE_PAYMENT -> {
                val view = LayoutInflater.from(context).inflate(R.layout.start_payment_cell,parent,false)
                PaymentMethodsHolder(view)
            }
            EOM -> {
                val view = LayoutInflater.from(context).inflate(R.layout.eom_cell,parent,false)
                EomHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.corporate_cell,parent,false)
                CorporateHolder(view)
            }
        }
    }

    /**
     * Corporate and EOM rows are left as inflated, but the method at the position is still read,
     * so paymentMethods needs an entry for every shown position, including 0 in the single-row
     * case.
     */
    override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
        val method = paymentMethods[position]

        if (h.itemViewType == CHOOSE_PAYMENT) {
            val holder = h as PaymentMethodsHolder

            if(method.type == "Paypal"){
                val image = returnImageCard("Paypal")
                if (image != null) holder.cardImage.setImageDrawable(image)
                holder.cardName.text = "Paypal"
            }else{
                // A non-PayPal method with a null subtype sets neither image nor name, so a
                // recycled view keeps what it showed before.
                if(method.subtype != null){
                    val image = returnImageCard(method.subtype.toString())
                    if (image != null) holder.cardImage.setImageDrawable(image)
                    holder.cardName.text = method.subtype
                }
            }

            if(method.name != null) holder.carNumber.text = method.name

            //Add payment methods
            if(position == paymentMethods.size - 1) holder.addPaymentMethod.visibility = View.VISIBLE
            else holder.addPaymentMethod.visibility = View.GONE

            // The selection icon mirrors method.isSelected on every bind, so recycled rows never
            // keep a stale check.
            if (method.isSelected) holder.checkPayment.setImageResource(R.drawable.ic_check_circle)
            else holder.checkPayment.setImageResource(R.drawable.ic_circle_thin)
        }else if (h.itemViewType == BUY_LADY_BUGS) {
            val holder = h as LadyBugHolder
            // The user's credit is formatted as currency and shown in place of a count; INVISIBLE
            // hides the buy button but keeps its layout space.
            holder.numberOfLadyBugs.text =  addCurrencySymbol(userPayload.userCredit.currency(), userPayload.currencyCode)
            holder.buyLadyBugsBtn.visibility = View.INVISIBLE
            // This row's selection comes from the first list entry, because the credit row is
            // always at position 0.
            if (method.isSelected) holder.checkLadyBugs.setImageResource(R.drawable.ic_check_circle)
            else holder.checkLadyBugs.setImageResource(R.drawable.ic_circle_thin)
        }
    }

    override fun getItemCount(): Int {
        // When the user counts as corporate or EOM, one row is shown however long the list is.
        if (userPayload.isCorporateOrEomPay) return 1
        else return paymentMethods.size
    }

    /**
     * The corporate test runs first, so a corporate user with EOM enabled still gets CORPORATE;
     * the == true comparison treats a null flag as false. Example: an ordinary user with three
     * methods gets BUY_LADY_BUGS, CHOOSE_PAYMENT, CHOOSE_PAYMENT for positions 0 to 2.
     */
    override fun getItemViewType(position: Int): Int {
        return if(userPayload.userType == UserTypes.Corporate.type) CORPORATE
        else if(userPayload.eomPaymentEnabled == true) EOM
        else if(position > 0) CHOOSE_PAYMENT else BUY_LADY_BUGS
    }


    /**
     * Holds the credit row; its check button reports the method at the holder's current position.
     */
    inner class LadyBugHolder(view: View): RecyclerView.ViewHolder(view) {
        var ladyBugImage : ImageView = view.findViewById(R.id.ladyBugImage)
        var ladyBugTitle : TextView = view.findViewById(R.id.creditCard)
        lateinit var numberOfLadyBugs : TextView
        lateinit var buyLadyBugsBtn : TextView
        lateinit var checkLadyBugs : ImageButton
        lateinit var cardView : CardView

        init {
            numberOfLadyBugs = view.findViewById(R.id.ladyBugsNumber)
            buyLadyBugsBtn = view.findViewById(R.id.buyLadybugs)
            checkLadyBugs = view.findViewById(R.id.checkLadyBugs)
            cardView = view.findViewById(R.id.cardView14)
            checkLadyBugs.setOnClickListener {
                onCheckLadyBugClick?.invoke(paymentMethods[this.adapterPosition])
            }
        }
    }

    /**
     * The adapter looks these views up but never sets them or attaches a listener.
     */
    inner class CorporateHolder(view: View): RecyclerView.ViewHolder(view) {
        lateinit var corporateCredit : TextView
        lateinit var checkPayment : ImageButton
        lateinit var cardView : CardView

        init {
            checkPayment = view.findViewById(R.id.checkPayment)
            cardView = view.findViewById(R.id.cardView14)
            corporateCredit = view.findViewById(R.id.corporateCredit)
        }
    }

    /**
     * Uses the same view ids as the corporate holder, resolved against the EOM layout instead.
     */
    inner class EomHolder(view: View): RecyclerView.ViewHolder(view) {
        lateinit var corporateCredit : TextView
        lateinit var checkPayment : ImageButton
        lateinit var cardView : CardView

        init {
            checkPayment = view.findViewById(R.id.checkPayment)
            cardView = view.findViewById(R.id.cardView14)
            corporateCredit = view.findViewById(R.id.corporateCredit)
        }
    }

    /**
     * Holds one payment-method row; both button listeners read adapterPosition when clicked, so
     * they follow the row if it moves.
     */
    inner class PaymentMethodsHolder(view: View): RecyclerView.ViewHolder(view) {

        lateinit var checkPayment : ImageButton
        lateinit var cardName : TextView
        lateinit var carNumber : TextView
        lateinit var cardImage : ImageView
        lateinit var addPaymentMethod : ImageButton
        lateinit var cardView : CardView

        init {
            cardName = view.findViewById(R.id.creditCard)
            carNumber = view.findViewById(R.id.creditCardNumber)
            checkPayment = view.findViewById(R.id.checkPayment)
            cardImage = view.findViewById(R.id.paymentImg)
            addPaymentMethod = view.findViewById(R.id.addPaymentMethod)
            cardView = view.findViewById(R.id.cardView14)
            checkPayment.setOnClickListener {
                onFavouriteClick?.invoke(paymentMethods[this.adapterPosition])
            }
            addPaymentMethod.setOnClickListener {
                onAddPaymentMethod?.invoke(paymentMethods[this.adapterPosition])
            }
        }
    }

    /**
     * Matches the exact, case-sensitive name; any other string, including an unknown subtype,
     * falls back to the generic card drawable.
     */
    private fun returnImageCard(cardName: String): Drawable? {
        when(cardName){
            "Visa" -> {
                return ContextCompat.getDrawable(context, R.drawable.ic_cc_visa)
            }
            "MasterCard" -> {
                return ContextCompat.getDrawable(context, R.drawable.ic_cc_mastercard)
            }
            "PayPal" -> {
                return ContextCompat.getDrawable(context, R.drawable.ic_cc_paypal)
            }
            else -> {
                return ContextCompat.getDrawable(context, R.drawable.ic_credit_card)
            }
        }
    }
}

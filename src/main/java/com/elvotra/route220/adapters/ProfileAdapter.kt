/*
 * Binds a list of users to profile cards in a RecyclerView. Each card is colored by the row's
 * account type, then recolored when the currently selected user has a customization type. The card
 * shows the title, email, account details, a selection mark, an avatar from an email-hash URL, and
 * either a wallet balance or a charge-limit gauge. The view holder sends taps on the selection
 * mark, the trash icon and the card to the three optional callbacks, passing the user at the
 * tapped position.
 */
package com.elvotra.route220.adapters

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.asda.bih.internal.GlideApp
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.elvotra.route220.R
import com.elvotra.route220.enums.UserTypes
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.util.addCurrencySymbol
import com.elvotra.route220.util.currency
import com.elvotra.route220.util.getEmailMD5Hex
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.getThemeColor
import com.elvotra.route220.util.CustomizationType
import de.hdodenhof.circleimageview.CircleImageView

class ProfileAdapter(
        private val context: Context,
        private val users: List<User>
) : RecyclerView.Adapter<ProfileAdapter.ProfileHolder>() {

    /**
     * Set by the owner; the holder's listeners invoke it with the tapped user, and a null value
     * makes that tap do nothing.
     */
    var onUserClick: ((user: User) -> Unit)? = null
    var onUserDeleteClick: ((user: User) -> Unit)? = null
    var onUserSwitchClick: ((user: User) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileHolder {
        // attachToRoot is false because the RecyclerView adds the row itself, while the parent
        // still supplies layout params.
        val inflater = LayoutInflater.from(context)
        return ProfileHolder(inflater.inflate(R.layout.profile_cell, parent, false))
    }

    override fun onBindViewHolder(
            holder: ProfileHolder,
            position: Int
    ) {

        val user = users[position]

        // Each branch below sets this color, and a matching customization case overwrites it
        // afterwards.
        var backgroundColor : Int

       // Any type other than business or corporate falls to the private color, and that branch
       // shows the wallet card.
       when {
            user.userType == UserTypes.Business.type -> {

                backgroundColor = getThemeColor(context, R.color.business)
                holder.cardView.setCardBackgroundColor(backgroundColor)
                holder.cardWalletView.visibility = View.VISIBLE
            }
            user.userType == UserTypes.Corporate.type -> {

                backgroundColor = getThemeColor(context, R.color.corporate)
                holder.cardView.setCardBackgroundColor(backgroundColor)
                holder.cardWalletView.visibility = View.GONE
            }
            else -> {

                backgroundColor = getThemeColor(context, R.color.private_color)
                holder.cardView.setCardBackgroundColor(backgroundColor)
                holder.cardWalletView.visibility = View.VISIBLE

            }
        }

        // Customized themes override the card color based on the selected user's type
        val tmpUser = getSelectedUser(context)
        // The override reads the selected user's type, not this row's type, so under a
        // customization every card gets the same color. An unmatched customization value, or no
        // selected user, keeps the row-type color.
        if (tmpUser != null) {
            when (tmpUser.customizationType) {
                CustomizationType.MOBILIZE.value -> {

                    if (tmpUser.userType == UserTypes.Business.type) {
                        backgroundColor = getThemeColor(context, R.color.business_mobilize)
                        holder.cardView.setCardBackgroundColor(backgroundColor)
                    } else if (tmpUser.userType == UserTypes.Corporate.type) {
                        backgroundColor = getThemeColor(context, R.color.corporate_mobilize)
                        holder.cardView.setCardBackgroundColor(backgroundColor)
                    } else {
                        backgroundColor = getThemeColor(context, R.color.private_color_mobilize)
                        holder.cardView.setCardBackgroundColor(backgroundColor)
                    }

                }
                CustomizationType.LEASEPLAN.value -> {

                    if (tmpUser.userType == UserTypes.Business.type) {
                        backgroundColor = getThemeColor(context, R.color.business_leaseplan)
                        holder.cardView.setCardBackgroundColor(backgroundColor)
                    } else if (tmpUser.userType == UserTypes.Corporate.type) {
                        backgroundColor = getThemeColor(context, R.color.corporate_leaseplan)
                        holder.cardView.setCardBackgroundColor(backgroundColor)
                    } else {
                        backgroundColor = getThemeColor(context, R.color.private_color_leaseplan)
                        holder.cardView.setCardBackgroundColor(backgroundColor)
                    }

                }

                CustomizationType.PARKINGPLUS.value -> {

                    if (tmpUser.userType == UserTypes.Business.type) {
                        backgroundColor = getThemeColor(context, R.color.business_parking)
                        holder.cardView.setCardBackgroundColor(backgroundColor)
                    } else if (tmpUser.userType == UserTypes.Corporate.type) {
                        backgroundColor = getThemeColor(context, R.color.corporate_parking)
                        holder.cardView.setCardBackgroundColor(backgroundColor)
                    } else {
                        backgroundColor = getThemeColor(context, R.color.private_color_parking)
                        holder.cardView.setCardBackgroundColor(backgroundColor)
                    }

                }
            }
        }

        //sets the card title
        holder.cardTitle.text = user.userType


        // Corporate cards show the company name and fall back to the corporate type string when it
        // is null.
        if (user.userType == UserTypes.Corporate.type) {
            holder.cardTitle.text = user.company?: UserTypes.Corporate.type
        }

        holder.email.text = user.email

        //set account details from api
        var bStr: String = ""
        // The name appears only when both parts are present, one per line. The text always ends
        // with the type, e.g. "Ann\nLee\nOslo\n" followed by the type.
        if (user.firstName != null && user.lastName != null)
        {
            bStr += user.firstName + "\n" +  user.lastName + "\n"
        }
        if (user.address?.city != null)
        {
            bStr += user.address?.city + "\n"
        }
        bStr += user.userType

        holder.accountType.text = bStr

        // Show if user is selected or not
        if (user.isSelectedUser) {
            holder.selectAccountImage.setImageResource(R.drawable.ic_check_circle)
        } else {
            holder.selectAccountImage.setImageResource(R.drawable.ic_circle_thin)

        }
        // The URL is built from the email's hash and asks for a 200-pixel image.
        val profileImageURL = userImageUrl(user.email)
        if (profileImageURL != null) {
            GlideApp.with(context)
                    .load(profileImageURL)
                    .into(holder.profileImage)
        }

        // Wallet text comes from the user's credit with the symbol for its currency code. It is
        // set even when the limits branch hides the wallet card.
        holder.cardWalletValue.text = currency(user.userCredit).addCurrencySymbol(user.currencyCode).toString()

        // This check runs after the type branches, so limits hide the wallet card even for types
        // that showed it. Without limits, only the limits card is hidden and the wallet visibility
        // from the type branch stays.
        if (user.hasLimits()) {
            holder.cardWalletView.visibility = View.GONE
            holder.card_limits.visibility = View.VISIBLE

            holder.limits_unit.text = user.chargeLimits?.unit

            // The remaining allowance is max minus consumed; for example, max 50 and consumed 20
            // give 30, shown as "30.00".
            val delta = (user.chargeLimits?.maxValue?: 1000.0) - (user.chargeLimits?.consumedValue?: 0.0)
            holder.limits_value.text = String.format("%.2f", delta)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The progress is the remaining share of the max as a percent, 30 / 50 * 100 = 60
                // in the example. The animated setProgress overload needs API 24, so older devices
                // leave the gauge unchanged.
                holder.limits_progress.setProgress((( delta / (user.chargeLimits?.maxValue?: 100.0)) * 100).toInt(), true)
            }

            // A unit containing the euro sign switches to the euro icon, pads the unit with spaces
            // and enlarges it. Any other unit keeps its plain text and gets the bolt icon.
            val EURO = user.chargeLimits?.unit?.contains("€") == true
            if (EURO) {
                holder.limits_icon.setImageResource(R.drawable.baseline_euro_24)
                holder.limits_unit.text = " " + user.chargeLimits?.unit + " "
                holder.limits_unit.textSize = 18f
            } else {
                holder.limits_icon.setImageResource(R.drawable.ic_bolt)
            }
        } else {
            holder.card_limits.visibility = View.GONE
        }
    }


    /**
     * The count reads the list given at construction, so the owner must notify the adapter when
     * that list changes.
     */
    override fun getItemCount() = users.size


    /**
     * The nullable email is passed to the hashing extension as it is.
     */
    private fun userImageUrl(email: String?): String {
        val hash = email.getEmailMD5Hex()
        return "http://gravatar.com/avatar/$hash.jpg?size=200&d=identicon"
    }

    /**
     * This class is inner so its listeners can read the adapter's users and callbacks. Views are
     * looked up once per holder and reused across binds.
     */
    inner class ProfileHolder(view: View) : RecyclerView.ViewHolder(view) {
        var email: TextView = view.findViewById(R.id.userEmail)
        var textSelection: TextView = view.findViewById(R.id.text_selection)
        var accountType: TextView = view.findViewById(R.id.accountType)
        var profileImage: CircleImageView = view.findViewById(R.id.profileImage)
        var selectAccountImage: ImageView = view.findViewById(R.id.verifiedImage)
        var accountTypeImage: ImageView = view.findViewById(R.id.accountTypeImage)
        var trash: ImageView = view.findViewById(R.id.trash)
        var cardView: androidx.cardview.widget.CardView = view.findViewById(R.id.profileCard)
        var cardTitle: TextView = view.findViewById(R.id.textView13)
        var cardWalletValue: TextView = view.findViewById(R.id.card_wallet_value)
        var cardWalletView: androidx.cardview.widget.CardView = view.findViewById(R.id.card_wallet)
        var card_limits: CardView = view.findViewById(R.id.card_limits)
        var limits_progress: CircularProgressIndicator = view.findViewById(R.id.limits_progress)
        var limits_icon: AppCompatImageView = view.findViewById(R.id.limits_icon)
        var limits_value: AppCompatTextView = view.findViewById(R.id.limits_value)
        var limits_unit: AppCompatTextView = view.findViewById(R.id.limits_unit)

        init {

            selectAccountImage.setOnClickListener {
                // NO_POSITION occurs while an item is being removed or before layout. The check
                // stops the lookup from indexing the list with it.
                if (adapterPosition != RecyclerView.NO_POSITION) onUserSwitchClick?.invoke(users[adapterPosition])
            }

            trash.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) onUserDeleteClick?.invoke(users[adapterPosition])
            }

            cardView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) onUserClick?.invoke(users[adapterPosition])
            }
        }
    }
}

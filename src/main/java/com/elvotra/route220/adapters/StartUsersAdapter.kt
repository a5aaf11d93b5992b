/*
 * Renders a fixed list of User objects as cards that show the email, the user type and a selection
 * icon: a filled check for a user whose isSelectedUser flag is set, and a thin circle otherwise. A
 * tap on the icon is passed back through selectUserClickListener. The adapter never changes the
 * selection itself, so the caller must update the flags and rebind the rows before the icon
 * changes.
 */
package com.elvotra.route220.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.user.User

class StartUsersAdapter(private val context: Context,
                        private val users: List<User>) :
    RecyclerView.Adapter<StartUsersAdapter.StartUsersHolder>() {

    /**
     * Called with the user of the tapped row; while it is null, icon taps do nothing.
     */
    var selectUserClickListener: ((User) -> (Unit))? = null
    var addNewUser: (() -> (Unit))? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StartUsersHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.start_users_cell, parent, false)
        return StartUsersHolder(view)
    }

    /**
     * Both branches set the icon because holders are recycled; without the else, a row could keep
     * the check mark left by a previously bound selected user.
     */
    override fun onBindViewHolder(holder: StartUsersHolder, position: Int) {
        val user = users[position]
        holder.userEmail.text = user.email
        holder.userType.text = user.userType
        if (user.isSelectedUser) {
            holder.selectUser.setImageResource(R.drawable.ic_check_circle)
        } else {
            holder.selectUser.setImageResource(R.drawable.ic_circle_thin)
        }
    }

    override fun getItemCount(): Int = users.size

    inner class StartUsersHolder(view: View) : RecyclerView.ViewHolder(view) {
        lateinit var cardView: CardView
        lateinit var userEmail: TextView
        lateinit var userType: TextView
        lateinit var selectUser: ImageButton

        init {
            userEmail = view.findViewById(R.id.userEmail)
            userType = view.findViewById(R.id.userType)
            selectUser = view.findViewById(R.id.checkUser)
            cardView = view.findViewById(R.id.cardView16)

            selectUser.setOnClickListener {
                // adapterPosition is NO_POSITION while a row is being removed or has not been laid
                // out, and the guard keeps an index of -1 out of users.
                if (adapterPosition != RecyclerView.NO_POSITION) selectUserClickListener?.invoke(users[adapterPosition])
            }
        }
    }
}

/*
 * Binds address-book entries to contact rows. submit replaces all rows, and each row's role
 * depends on whether blackbirdUserId is set: a matched user shows a username and "Chat" and calls
 * onUser, while anyone else shows "Invite" and calls onInvite. Row and button share one listener.
 */
package com.raltarex.blackbird.contacts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.raltarex.blackbird.R
import com.google.android.material.button.MaterialButton

/** Contacts rows: a Blackbird user opens the DM, anyone else is offered an invitation. */
class ContactsAdapter(
    private val onUser: (PhoneContact) -> Unit,
    private val onInvite: (PhoneContact) -> Unit,
) : RecyclerView.Adapter<ContactsAdapter.VH>() {

    private var rows: List<PhoneContact> = emptyList()

    fun submit(list: List<PhoneContact>) { rows = list; notifyDataSetChanged() }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.tv_name)
        val phone: TextView = v.findViewById(R.id.tv_phone)
        val username: TextView = v.findViewById(R.id.tv_username)
        val action: MaterialButton = v.findViewById(R.id.btn_action)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_contact, parent, false))

    override fun getItemCount() = rows.size

    override fun onBindViewHolder(h: VH, position: Int) {
        val c = rows[position]
        // The role depends on the id alone; a missing username still shows as a bare "@" in the
        // hidden field.
        val user = c.blackbirdUserId != null
        h.name.text = c.name
        h.phone.text = c.number
        h.username.text = "@${c.blackbirdUsername.orEmpty()}"
        h.username.visibility = if (user) View.VISIBLE else View.GONE
        h.action.text = if (user) "Chat" else "Invite"
        // Built for each bind, because recycled holders must not keep the previous contact's
        // listener.
        val tap = View.OnClickListener { if (user) onUser(c) else onInvite(c) }
        h.action.setOnClickListener(tap)
        h.itemView.setOnClickListener(tap)
    }
}

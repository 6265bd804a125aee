/*
 * Shows the chat list and ways to open a chat. The list is fetched in onResume and handed to
 * ChatsAdapter, whose rows open ChatActivity through openChat, as does a peer id typed into the
 * new-chat dialog after MessageRepository.openDirect. An update banner appears while the companion
 * holds a version and is cleared by its dismiss button.
 */
package com.raltarex.blackbird.chats

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.raltarex.blackbird.R
import com.raltarex.blackbird.contacts.ContactsActivity
import com.raltarex.blackbird.core.ApiErrors
import com.raltarex.blackbird.updater.ChangelogActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** The Chats tab: the user's chats, newest activity first, and the way to start a new one. */
class ChatListFragment : Fragment() {

    private lateinit var empty: TextView
    private lateinit var loading: View
    /**
     * Held by the fragment, not the view, and attached to each new RecyclerView in onViewCreated.
     */
    private val adapter = ChatsAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_chat_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        empty = view.findViewById(R.id.empty_state)
        loading = view.findViewById(R.id.loading)
        // Inside apply, adapter would name the RecyclerView's own property, hence the qualified
        // fragment adapter.
        view.findViewById<RecyclerView>(R.id.rv_chats).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@ChatListFragment.adapter
        }
        view.findViewById<FloatingActionButton>(R.id.fab_new_chat).setOnClickListener { newChatDialog() }

        val banner = view.findViewById<View>(R.id.update_banner)
        // Without a pending version the banner keeps the visibility the layout gives it.
        pendingUpdateBanner?.let { version ->
            view.findViewById<TextView>(R.id.tv_update_banner).text = getString(R.string.update_banner, version)
            banner.visibility = View.VISIBLE
        }
        banner.setOnClickListener { startActivity(ChangelogActivity.intent(requireContext(), 18)) }
        view.findViewById<View>(R.id.btn_dismiss_banner).setOnClickListener {
            // The companion field outlives this fragment, so clearing it keeps the banner hidden
            // in every later chat list of the process.
            pendingUpdateBanner = null
            banner.visibility = View.GONE
        }
    }

    /** Reloaded on every return, so a chat just left shows its new last message. */
    override fun onResume() {
        super.onResume()
        // The view's lifecycle scope cancels the load when the view is destroyed, so the callbacks
        // never touch views that are gone. On failure the rows already shown stay and the empty
        // state is unchanged.
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching { MessageRepository.listChats() }
                .onSuccess { chats ->
                    loading.visibility = View.GONE
                    adapter.submit(chats)
                    empty.visibility = if (chats.isEmpty()) View.VISIBLE else View.GONE
                }
                .onFailure {
                    loading.visibility = View.GONE
                    Toast.makeText(requireContext(), ApiErrors.friendlyMessage(it), Toast.LENGTH_LONG).show()
                }
        }
    }

    private fun newChatDialog() {
        // A number keyboard only; toLongOrNull gives null for blank or overlong input, and then
        // the dialog just closes.
        val input = EditText(requireContext()).apply {
            hint = getString(R.string.peer_user_id)
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.new_chat)
            .setView(input)
            .setPositiveButton(R.string.open) { _, _ ->
                val peer = input.text.toString().trim().toLongOrNull() ?: return@setPositiveButton
                viewLifecycleOwner.lifecycleScope.launch {
                    runCatching { MessageRepository.openDirect(peer) }
                        .onSuccess { openChat(it, peer, "") }
                        .onFailure {
                            Toast.makeText(requireContext(), ApiErrors.friendlyMessage(it), Toast.LENGTH_LONG).show()
                        }
                }
            }
            .setNeutralButton("Contacts") { _, _ ->
                startActivity(Intent(requireContext(), ContactsActivity::class.java))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun openChat(chatId: Long, peerUserId: Long, peerDisplay: String) {
        startActivity(
            Intent(requireContext(), ChatActivity::class.java)
                .putExtra("chat_id", chatId)
                .putExtra("peer_user_id", peerUserId)
                .putExtra("peer_display", peerDisplay)
        )
    }

    /**
     * Inner, so its rows can call the fragment's openChat.
     */
    private inner class ChatsAdapter : RecyclerView.Adapter<ChatsAdapter.VH>() {
        private var rows: List<ChatSummary> = emptyList()

        /**
         * Replaces every row and redraws the whole list.
         */
        fun submit(list: List<ChatSummary>) { rows = list; notifyDataSetChanged() }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.tv_name)
            val last: TextView = v.findViewById(R.id.tv_subtitle)
            val time: TextView = v.findViewById(R.id.tv_time)
            val unread: TextView = v.findViewById(R.id.tv_unread)
            val online: View = v.findViewById(R.id.online_dot)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_chat, parent, false))

        override fun getItemCount() = rows.size

        override fun onBindViewHolder(h: VH, position: Int) {
            val c = rows[position]
            // A blank name falls back to the user id, e.g. "User 42".
            h.name.text = c.peerDisplay.ifBlank { "User ${c.peerUserId}" }
            // "You: " is added only when the last message was the user's and has text.
            h.last.text = if (c.lastFromMe && c.lastText.isNotEmpty()) "You: ${c.lastText}" else c.lastText
            // No time when lastAt is zero or less; a time today shows as "3:07 PM", an earlier one
            // as "5 Mar".
            h.time.text = if (c.lastAt <= 0) "" else if (DateUtils.isToday(c.lastAt))
                SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(c.lastAt))
            else SimpleDateFormat("d MMM", Locale.getDefault()).format(Date(c.lastAt))
            h.unread.text = c.unread.toString()
            // The count is hidden at zero.
            h.unread.visibility = if (c.unread > 0) View.VISIBLE else View.GONE
            h.online.visibility = if (c.peerOnline) View.VISIBLE else View.GONE
            // Set on every bind, because recycled holders would otherwise open the previous row's
            // chat.
            h.itemView.setOnClickListener { openChat(c.chatId, c.peerUserId, c.peerDisplay) }
        }
    }

    /**
     * Static state, so it survives the fragment being recreated but not the process.
     */
    companion object {
        /** Set after a patch-tier update: the next chat list shows the "updated" banner. */
        private var pendingUpdateBanner: String? = null

        fun setPendingUpdateBanner(version: String) { pendingUpdateBanner = version }
    }
}

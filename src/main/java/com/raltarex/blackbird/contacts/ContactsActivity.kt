/*
 * Builds the contacts screen in code, reads phone numbers from the device address book, and
 * matches them against the server by their SHA-256 hashes. Control runs from onCreate through the
 * permission check or request into load, which reads contacts and calls discover off the main
 * thread, then marks matched contacts, sorts them and feeds the adapter. allContacts holds the
 * sorted result, and applyFilter reads it on every search edit. Tapping a matched contact creates
 * or fetches a chat and opens it; tapping any other contact opens a share chooser.
 */
package com.raltarex.blackbird.contacts

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.raltarex.blackbird.R
import com.raltarex.blackbird.chats.ChatActivity
import com.raltarex.blackbird.core.ApiClient
import com.raltarex.blackbird.core.ApiErrors
import com.raltarex.blackbird.core.ThemeUtil
import com.raltarex.blackbird.themes.ThemeManager

import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Contacts screen: read the device contacts, SHA-256 hash each phone number, ask
 * the server which hashes belong to Blackbird users, then list them — Blackbird
 * users first (tap to open a DM), everyone else after (tap to share an invitation).
 */
class ContactsActivity : AppCompatActivity() {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only loads contacts
     * when the same code comes back.
     */
    private val PERM_REQ = 42

    private lateinit var status: TextView
    private lateinit var loading: ProgressBar
    private lateinit var searchBox: EditText
    private lateinit var rv: RecyclerView

    /**
     * Sorted master list that every search filters from; it stays empty until load has finished.
     */
    private var allContacts: List<PhoneContact> = emptyList()

    /**
     * Built when the activity is constructed, so the tap callbacks are bound method references on
     * this instance.
     */
    private val adapter = ContactsAdapter(
        this::openDexUser,
        this::inviteContact,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so it takes effect before any view of this activity is
        // built.
        ThemeManager.apply(this)
        super.onCreate(savedInstanceState)
        title = "Contacts"

        val wrap = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        // Search box (hidden until contacts have loaded).
        searchBox = EditText(this).apply {
            hint = "Search contacts…"
            isSingleLine = true
            setPadding(40, 32, 40, 32)
            setBackgroundResource(R.drawable.bubble_in)
            setTextColor(ThemeUtil.textPrimary(context))
            setHintTextColor(ThemeUtil.textSecondary(context))
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0)
            compoundDrawablePadding = 24
            visibility = View.GONE
            addTextChangedListener(object : TextWatcher {
                // Each edit reruns the filter; a null Editable becomes an empty query, which shows
                // the full list.
                override fun afterTextChanged(s: Editable?) = applyFilter(s?.toString() ?: "")
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }
        // The search box sits inside a padded row so its bubble background stays clear of the
        // screen edges.
        wrap.addView(LinearLayout(this).apply { setPadding(24, 20, 24, 12) }.also {
            it.addView(searchBox, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        })

        status = TextView(this).apply {
            setPadding(48, 12, 48, 12); textSize = 13f
            setTextColor(ThemeUtil.textSecondary(context))
            text = "Loading contacts…"
        }
        loading = ProgressBar(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER_HORIZONTAL }
        }
        rv = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@ContactsActivity)
            adapter = this@ContactsActivity.adapter
        }
        wrap.addView(status); wrap.addView(loading)
        // Height 0 with weight 1 gives the list all the space left below the status line and the
        // spinner.
        wrap.addView(rv, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
        ))
        setContentView(wrap)

        // With permission already granted, contacts load at once; otherwise the result arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED) {
            load()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS), PERM_REQ)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults, as when the request is cancelled, gives null here and falls into
        // the denied branch.
        if (requestCode == PERM_REQ && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            load()
        } else {
            status.text = "Permission denied. Enable Contacts access in Settings to see your contacts."
            loading.visibility = View.GONE
        }
    }

    /** Filter by name / phone / Blackbird username. */
    private fun applyFilter(query: String) {
        // Matching is case-insensitive: "  Ann " becomes "ann". A phone query is compared against
        // the normalized number, so "55512" matches "+155512345".
        val q = query.trim().lowercase()
        val shown = if (q.isEmpty()) allContacts else allContacts.filter {
            it.name.lowercase().contains(q) ||
                it.normPhone.contains(q) ||
                it.blackbirdUsername?.lowercase()?.contains(q) == true
        }
        adapter.submit(shown)
    }

    /**
     * Launched in lifecycleScope, so the work is cancelled with the activity; view updates run on
     * the main thread between the IO blocks.
     */
    private fun load() = lifecycleScope.launch {
        loading.visibility = View.VISIBLE
        status.text = "Reading contacts…"

        val contacts = withContext(Dispatchers.IO) { readContacts() }
        status.text = "Matching with Blackbird…"

        // A failure in discovery still lets the list appear with every contact offered as an
        // invite; the status line then says why nobody shows as on Blackbird.
        val found = withContext(Dispatchers.IO) { runCatching { discover(contacts) } }
        val matches = found.getOrDefault(emptyMap())
        // Matches are keyed by normalized phone, so each contact is found with one lookup and
        // updated in place.
        for (c in contacts) matches[c.normPhone]?.let { (id, name) ->
            c.blackbirdUserId = id
            c.blackbirdUsername = name
        }

        // Counted before sorting; with 120 contacts and 8 matches the status reads "8 on Blackbird
        // · 112 to invite".
        val onRingCount = contacts.count { it.blackbirdUserId != null }
        // On Blackbird first, then alphabetical.
        allContacts = contacts.sortedWith(
            compareByDescending<PhoneContact> { it.blackbirdUserId != null }
                .thenBy { it.name.lowercase() }
        )
        loading.visibility = View.GONE
        // When discovery failed, every contact is counted as an invite and the error text replaces
        // the match count.
        status.text = found.exceptionOrNull()?.let { "${contacts.size} to invite · ${ApiErrors.friendlyMessage(it)}" }
            ?: "$onRingCount on Blackbird · ${contacts.size - onRingCount} to invite"
        searchBox.visibility = View.VISIBLE
        // An empty query pushes the whole sorted list into the adapter for the first time.
        applyFilter("")
    }

    /** Read the address book, deduped by normalized number. */
    private fun readContacts(): List<PhoneContact> {
        val seen = HashSet<String>()
        val list = mutableListOf<PhoneContact>()
        contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER),
            null, null,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
        )?.use { c ->
            while (c.moveToNext()) {
                // Rows with no name or no number are skipped rather than shown blank.
                val name = c.getString(0) ?: continue
                val number = c.getString(1) ?: continue
                val norm = normalize(number)
                // Numbers under six characters after normalizing are dropped, so "(555) 12"
                // becomes "55512" and is skipped. seen.add returns false for a repeat, so only the
                // first row with a number is kept, and rows arrive sorted by display name.
                if (norm.length < 6 || !seen.add(norm)) continue
                list.add(PhoneContact(name, number, norm))
            }
        }
        return list
    }

    /** Keep digits and +. */
    private fun normalize(p: String): String =
        p.filter { it.isDigit() || it == '+' }

    /** SHA-256 hex. */
    private fun hash(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** POST phone_hashes, get back normalized phone → (user_id, username) for the matches. */
    private suspend fun discover(contacts: List<PhoneContact>): Map<String, Pair<Long, String>> {
        // With no contacts there is nothing to send, so no network request is made.
        if (contacts.isEmpty()) return emptyMap()
        // The server answers only with hashes, so this map turns each matched hash back into the
        // phone it came from.
        val hashToPhone = HashMap<String, String>(contacts.size)
        val hashes = JSONArray()
        contacts.forEach {
            // Hashes the UTF-8 bytes of the normalized number into 64 lowercase hex characters.
            val h = hash(it.normPhone)
            hashToPhone[h] = it.normPhone
            hashes.put(h)
        }
        val body = JSONObject().put("phone_hashes", hashes)
        val r = ApiClient.post("/v1/contacts/discover", body)
        // A reply with no matches array means nobody matched, not an error.
        val matches = r.optJSONArray("matches") ?: return emptyMap()
        val out = HashMap<String, Pair<Long, String>>()
        for (i in 0 until matches.length()) {
            val m = matches.getJSONObject(i)
            // Hashes this client never sent are ignored; a missing phone_hash or user_id throws,
            // and load's runCatching turns that into the failure status.
            val phone = hashToPhone[m.getString("phone_hash")] ?: continue
            // optString yields an empty string when the username is absent.
            out[phone] = m.getLong("user_id") to m.optString("username")
        }
        return out
    }

    /** On Blackbird → get-or-create a DM with that user and open it. */
    private fun openDexUser(c: PhoneContact) {
        // Contacts without a user id do nothing when tapped.
        val uid = c.blackbirdUserId ?: return
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // A reply without chat_id throws, which lands in the failure branch below.
                    ApiClient.post("/v1/chats/", JSONObject().put("peer_user_id", uid)).getLong("chat_id")
                }
            }
            val chatId = result.getOrNull()
            // If the chat request fails, the tap says why.
            result.onFailure { Toast.makeText(this@ContactsActivity, ApiErrors.friendlyMessage(it), Toast.LENGTH_LONG).show() }
            // The chat screen opens only when a chat id came back; on failure the toast is the
            // only feedback.
            if (chatId != null) {
                startActivity(
                    Intent(this@ContactsActivity, ChatActivity::class.java)
                        .putExtra("chat_id", chatId)
                        .putExtra("peer_user_id", uid)
                        .putExtra("peer_display", c.blackbirdUsername ?: "")
                )
            }
        }
    }

    /** Share an invitation for non-users. */
    private fun inviteContact(c: PhoneContact) {
        // The message greets the contact by the address book name.
        val text = "Hey ${c.name}, chat with me on Blackbird — a private self-hosted messenger. " +
            "Download: https://messenger-downloads.example/releases/blackbird-latest.apk"
        // The chooser lets the user pick any app that accepts plain text to send the invitation.
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text) },
                "Invite ${c.name} to Blackbird"
            )
        )
    }
}

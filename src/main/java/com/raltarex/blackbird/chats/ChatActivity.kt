package com.raltarex.blackbird.chats

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.raltarex.blackbird.R
import com.raltarex.blackbird.auth.SessionManager
import com.raltarex.blackbird.core.ApiErrors
import com.raltarex.blackbird.core.WsClient
import com.raltarex.blackbird.notifications.MessageNotifier
import com.raltarex.blackbird.settings.PreferencesRepo
import com.raltarex.blackbird.themes.ThemeManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * One-to-one chat screen.
 *
 * Message statuses are driven by [WsClient] envelopes: an ack reconciles the pending
 * entry by client-msg-id, and the peer's delivered / read cursors update matching
 * messages. Outgoing sends are optimistic (shown immediately in the SENDING state);
 * failed ones can be retried by tapping them.
 */
class ChatActivity : AppCompatActivity() {

    private var chatId = 0L
    private var peerId = 0L
    private var peerName = ""

    private lateinit var adapter: MessageAdapter
    private lateinit var rv: RecyclerView
    private lateinit var input: EditText
    private lateinit var banner: TextView
    lateinit var pill: View
    private lateinit var pillCount: TextView
    private lateinit var peerSub: TextView

    // Paging state.
    var loadingMore = false
    var noMoreHistory = false
    private var oldestLoaded = Long.MAX_VALUE

    // Optimistic outbox: client-msg-id -> message still awaiting the server ack.
    val pendingByCid = ConcurrentHashMap<String, Message>()

    // Scroll-to-bottom pill.
    var unreadIncoming = 0

    // Read-receipt tracking.
    var highestPeerMsgId = 0L      // highest peer message id seen so far
    var lastReportedRead = 0L
    private var readDebounceJob: Job? = null
    private var isForeground = false

    // Presence / typing.
    private var peerOnline = false
    private var peerLastSeenMs = 0L
    private var typingClearJob: Job? = null
    private var lastTypingSentAt = 0L

    private val wsListener = object : WsClient.Listener {
        override fun onEnvelope(env: JSONObject) {
            when (env.optString("t")) {
                "msg" -> onIncomingMsg(env)
                "ack" -> onAck(env)
                "delivered" -> onDelivered(env)
                "read" -> onRead(env)
                "presence" -> onPresence(env)
                "typing" -> onTyping(env)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be applied before super.onCreate and setContentView, because views
        // inflated after that point pick up the current theme.
        ThemeManager.apply(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        chatId = intent.getLongExtra("chat_id", 0)
        peerId = intent.getLongExtra("peer_user_id", 0)
        peerName = intent.getStringExtra("peer_display") ?: ""

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        val custom = LayoutInflater.from(this).inflate(R.layout.chat_toolbar, toolbar, false)
        toolbar.addView(custom)
        custom.findViewById<TextView>(R.id.tv_peer_name).text =
            if (peerName.isNotBlank()) "@$peerName" else "User $peerId"
        peerSub = custom.findViewById(R.id.tv_peer_sub)
        peerSub.text = ""

        custom.findViewById<ImageView>(R.id.btn_call).setOnClickListener {
            Toast.makeText(this, "Voice calls arrive in a later update", Toast.LENGTH_SHORT).show()
        }
        custom.findViewById<ImageView>(R.id.btn_video).setOnClickListener {
            Toast.makeText(this, "Video calls arrive in a later update", Toast.LENGTH_SHORT).show()
        }

        adapter = MessageAdapter(SessionManager.userId(), ::retryFailed)
        // stackFromEnd makes a short conversation sit at the bottom of the list, next to the
        // input.
        val lm = LinearLayoutManager(this).apply { stackFromEnd = true }
        rv = findViewById<RecyclerView>(R.id.rv_messages).apply {
            layoutManager = lm
            adapter = this@ChatActivity.adapter
        }
        input = findViewById(R.id.et_input)
        banner = findViewById(R.id.banner)
        pill = findViewById(R.id.scroll_pill)
        pillCount = findViewById(R.id.pill_count)

        pill.setOnClickListener { scrollToBottom(smooth = true) }

        findViewById<View>(R.id.btn_send).setOnClickListener { onSendClick() }
        input.setOnKeyListener { _, keyCode, event ->
            if (PreferencesRepo.enterSends && keyCode == KeyEvent.KEYCODE_ENTER &&
                event.action == KeyEvent.ACTION_DOWN && !event.isShiftPressed
            ) { onSendClick(); true } else false
        }

        // Typing heartbeat, throttled to one frame every 3s while there's text.
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (!PreferencesRepo.sendTyping) return
                // Empty text sends no frame, including the clear done by input.setText("") after a
                // send.
                if ((s?.length ?: 0) == 0) return
                val now = System.currentTimeMillis()
                // With a 3000 ms throttle, keystrokes at 0 s, 1 s and 3.2 s send frames at 0 s and
                // 3.2 s only.
                if (now - lastTypingSentAt < TYPING_THROTTLE_MS) return
                lastTypingSentAt = now
                WsClient.send(JSONObject().put("t", "typing").put("c", chatId))
            }
        })

        // Show / hide the "new messages" pill on scroll, and trigger older-page load
        // near the top.
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lastVisible = lm.findLastVisibleItemPosition()
                // A position at or past itemCount - 2 counts as the bottom. With 50 items, a last
                // visible position of 48 or 49 qualifies, so the pill is not shown while the final
                // bubble is only partly visible.
                val nearBottom = lastVisible >= adapter.itemCount - 2
                if (nearBottom) { unreadIncoming = 0; pillCount.visibility = View.GONE; pill.visibility = View.GONE }
                else pill.visibility = View.VISIBLE

                // Report any newly-visible peer messages as read (debounced).
                if (highestPeerMsgId > lastReportedRead) scheduleReadReport(highestPeerMsgId)

                // loadingMore stops a second page request while one is in flight. Once an empty
                // page sets noMoreHistory, scrolling near the top never requests again.
                if (!loadingMore && !noMoreHistory &&
                    lm.findFirstVisibleItemPosition() <= 5) loadMore()
            }
        })

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // collectLatest cancels the pending 2 s delay whenever the state changes again, so
                // a connection that reopens within 2 s never shows the banner.
                WsClient.state.collectLatest { state ->
                    if (state == WsClient.ConnState.OPEN) { banner.visibility = View.GONE }
                    else { delay(2000); banner.visibility = View.VISIBLE }
                }
            }
        }

        WsClient.addListener(wsListener)
        WsClient.start()
        refresh()
        loadPresence()
    }

    override fun onResume() {
        super.onResume()
        isForeground = true
        MessageNotifier.setActiveChat(chatId)
        // Anything already on screen counts as read.
        if (highestPeerMsgId > lastReportedRead) scheduleReadReport(highestPeerMsgId)
    }

    override fun onPause() {
        super.onPause()
        isForeground = false
        MessageNotifier.setActiveChat(0L)
    }

    private fun onSendClick() {
        val text = input.text.toString().trim()
        if (text.isEmpty()) return
        val cid = UUID.randomUUID().toString()
        val pending = Message(
            id = 0L, chatId = chatId, from = SessionManager.userId(), text = text,
            atMs = System.currentTimeMillis(), cid = cid, state = Message.State.SENDING,
        )
        adapter.append(pending)
        // The cid is registered before the send is launched, so an echo of this message that
        // arrives first is already recognised as pending and skipped.
        pendingByCid[cid] = pending
        scrollToBottom(smooth = false)
        input.setText("")
        lifecycleScope.launch {
            // Any exception from send becomes null here and marks the bubble FAILED. If the send
            // is queued but has no msgId or atMs yet, the entry stays in pendingByCid until an
            // "ack" envelope reconciles it. An HTTP send that has its ids leaves the entry for the
            // socket echo of the message, which may still be on its way.
            val res = runCatching { MessageRepository.send(chatId, text, cid) }.getOrNull()
            if (res?.queued == true) {
                if (res.msgId != null && res.atMs != null) {
                    adapter.reconcileAck(cid, res.msgId, res.atMs)
                }
            } else adapter.markFailed(cid)
        }
    }

    /** Tap a FAILED bubble to retry the send. */
    private fun retryFailed(m: Message) {
        val items = arrayOf("Retry", "Delete")
        AlertDialog.Builder(this)
            .setTitle("Message failed to send")
            .setItems(items) { _, which ->
                if (which == 0) {
                    // The message's existing cid is reused when it has one, so the bubble, the
                    // pendingByCid entry and any later ack all share the same key.
                    val cid = m.cid ?: UUID.randomUUID().toString()
                    adapter.markSending(cid)
                    pendingByCid[cid] = m
                    lifecycleScope.launch {
                        val res = runCatching { MessageRepository.send(m.chatId, m.text, cid) }.getOrNull()
                        if (res?.queued == true) {
                            if (res.msgId != null && res.atMs != null) {
                                adapter.reconcileAck(cid, res.msgId, res.atMs)
                            }
                        } else adapter.markFailed(cid)
                    }
                } else m.cid?.let { adapter.remove(it) }
            }
            .show()
    }

    private fun onIncomingMsg(env: JSONObject) {
        // The listener receives envelopes for every chat, so anything for a different chat id is
        // ignored.
        if (env.optLong("c") != chatId) return
        val body = env.optJSONObject("b") ?: return
        val text = body.optString("text")
        val from = env.optLong("f")
        val ts = env.optLong("a")
        val serverId = env.optLong("m")
        val cid = env.optString("cid").takeIf { it.isNotEmpty() }

        // Our own send echoed back while still pending: skip it to avoid a duplicate. The echo
        // ends the entry, since an HTTP send keeps it for this echo after its bubble has its ids.
        if (from == SessionManager.userId() && cid != null && pendingByCid.remove(cid) != null) return

        // Peer message arriving -> track it, and report it read while foreground.
        if (from != SessionManager.userId() && serverId > highestPeerMsgId) {
            highestPeerMsgId = serverId
            if (isForeground) scheduleReadReport(serverId)
        }

        runOnUiThread {
            // Already at (or near) the bottom before this message is added?
            val lm = rv.layoutManager as LinearLayoutManager
            // This must be measured before append, because append increases itemCount and would
            // shift the threshold by one.
            val wasAtBottom = lm.findLastVisibleItemPosition() >= adapter.itemCount - 2
            adapter.append(
                Message(id = serverId, chatId = chatId, from = from, text = text, atMs = ts,
                    state = Message.State.SENT)
            )
            // Our own messages always scroll into view. Only peer messages that arrive while
            // scrolled up add to the pill count.
            if (wasAtBottom || from == SessionManager.userId()) {
                scrollToBottom(smooth = true)
            } else {
                unreadIncoming++
                pillCount.visibility = View.VISIBLE
                pillCount.text = unreadIncoming.toString()
                pill.visibility = View.VISIBLE
            }
        }
    }

    private fun onAck(env: JSONObject) {
        // Acks without a cid cannot be matched to a pending bubble and are dropped. There is no
        // chat-id filter, because cids are random UUIDs.
        val cid = env.optString("cid").takeIf { it.isNotEmpty() } ?: return
        val serverId = env.optLong("m"); val ts = env.optLong("a")
        runOnUiThread { adapter.reconcileAck(cid, serverId, ts); pendingByCid.remove(cid) }
    }

    private fun onDelivered(env: JSONObject) {
        if (env.optLong("c") != chatId) return
        val upTo = env.optLong("up_to")
        runOnUiThread { adapter.applyCursor(upTo, Message.State.DELIVERED) }
    }

    private fun onRead(env: JSONObject) {
        if (env.optLong("c") != chatId) return
        val upTo = env.optLong("up_to")
        runOnUiThread { adapter.applyCursor(upTo, Message.State.READ) }
    }

    private fun onTyping(env: JSONObject) {
        if (env.optLong("c") != chatId) return
        runOnUiThread {
            peerSub.text = "typing…"
            // Each typing frame restarts the 6 s timer, so the indicator lasts until 6 s after the
            // most recent frame.
            typingClearJob?.cancel()
            typingClearJob = lifecycleScope.launch {
                delay(6000); renderPresence()
            }
        }
    }

    private fun onPresence(env: JSONObject) {
        // Presence is filtered by peer user id, not by chat, since the envelope carries no chat
        // id.
        if (env.optLong("f") != peerId) return
        val body = env.optJSONObject("b")
        peerOnline = body?.optBoolean("online", false) ?: false
        // Last seen is stamped with the local clock at the moment the offline event arrives, not
        // with a time taken from the envelope.
        if (!peerOnline) peerLastSeenMs = System.currentTimeMillis()
        runOnUiThread { renderPresence() }
    }

    private fun renderPresence() {
        peerSub.text = when {
            peerOnline -> "Online"
            peerLastSeenMs > 0 -> "last seen ${relativeTime(peerLastSeenMs)}"
            else -> ""
        }
    }

    private fun relativeTime(ms: Long): String {
        // Integer division truncates the result. For example, 125 minutes shows "2 hr ago", 30
        // hours shows "yesterday", and 48 hours or more shows a date such as "5 Mar".
        val mins = (System.currentTimeMillis() - ms) / 60000
        return when {
            mins < 1 -> "just now"
            mins < 60 -> "$mins min ago"
            mins < 24 * 60 -> "${mins / 60} hr ago"
            mins < 48 * 60 -> "yesterday"
            else -> SimpleDateFormat("d MMM", Locale.getDefault()).format(Date(ms))
        }
    }

    private fun loadPresence() = lifecycleScope.launch {
        val p = runCatching { MessageRepository.presenceOf(peerId) }.getOrNull() ?: return@launch
        peerOnline = p.first; peerLastSeenMs = p.second; renderPresence()
    }

    /** Initial load: newest page, then report peer messages read because we're here. */
    private fun refresh(): Job = lifecycleScope.launch {
        val result = runCatching { MessageRepository.history(chatId) }
        result.onFailure {
            Snackbar.make(rv, ApiErrors.friendlyMessage(it), Snackbar.LENGTH_INDEFINITE)
                .setAction("Retry") { refresh() }.show()
        }
        val messages = result.getOrNull().orEmpty()
        adapter.submitMessages(messages)

        // The result is 0 when the page holds no peer messages. In that case no read report is
        // scheduled.
        highestPeerMsgId = messages.filter { it.from != SessionManager.userId() }.maxOfOrNull { it.id } ?: 0L
        if (highestPeerMsgId > 0) scheduleReadReport(highestPeerMsgId)
        oldestLoaded = messages.minOfOrNull { it.id } ?: Long.MAX_VALUE
        // An empty or failed first page marks history as exhausted, so scrolling never triggers
        // loadMore; a retry that loads a page lifts it.
        noMoreHistory = messages.isEmpty()
        scrollToBottom(smooth = false)

        // Seed the peer's read cursor so our already-read messages show as READ.
        val peerReadUpTo = runCatching { MessageRepository.peerReadUpTo(chatId) }.getOrNull() ?: 0L
        // The read cursor is applied after submitMessages so that it updates the bubbles just
        // loaded.
        if (peerReadUpTo > 0) adapter.applyCursor(peerReadUpTo, Message.State.READ)
    }

    /** Page in older messages above the current oldest bubble. */
    fun loadMore() {
        loadingMore = true
        lifecycleScope.launch {
            // oldestLoaded stays Long.MAX_VALUE until some messages are loaded, so a page
            // requested before then is not limited by id.
            // A failed request leaves history open, so the next scroll near the top asks again.
            val page = runCatching { MessageRepository.history(chatId, before = oldestLoaded) }
                .getOrElse { loadingMore = false; return@launch }
            if (page.isEmpty()) { noMoreHistory = true }
            else {
                adapter.prepend(page)
                // Taking minOf keeps the cursor from moving newer if a page comes back containing
                // ids above the current oldest.
                oldestLoaded = minOf(oldestLoaded, page.minOf { it.id })
            }
            loadingMore = false
        }
    }

    /** Debounce the read report so rapid updates send a single read cursor. */
    fun scheduleReadReport(upTo: Long) {
        if (!PreferencesRepo.sendReadReceipts) return
        // Each call cancels the pending report, so several calls within 300 ms send only the last
        // upTo. When receipts are disabled, lastReportedRead never advances.
        readDebounceJob?.cancel()
        readDebounceJob = lifecycleScope.launch {
            delay(300)
            lastReportedRead = upTo
            MessageRepository.markRead(chatId, upTo)
        }
    }

    private fun scrollToBottom(smooth: Boolean) {
        val last = adapter.itemCount - 1
        // With an empty list, last is -1 and there is nothing to scroll to.
        if (last < 0) return
        // smooth=false snaps instantly; smooth=true animates.
        if (smooth) rv.smoothScrollToPosition(last) else rv.scrollToPosition(last)
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }
    override fun onDestroy() {
        // WsClient keeps the listener until it is removed. Without this, envelopes would keep
        // reaching a destroyed activity.
        WsClient.removeListener(wsListener)
        readDebounceJob?.cancel()
        typingClearJob?.cancel()
        super.onDestroy()
    }

    private companion object {
        const val TYPING_THROTTLE_MS = 3000L
    }
}

/*
 * Drives the chat screens against the test server, with the other side played by Peer clients. It
 * covers tabs, the chat list, history paging, sending over the socket and over HTTP, failed sends,
 * presence, typing, reads, notifications and socket reconnects. Peers made through peer are closed
 * after each test, and the server is set to offerOnly before each one. arrive feeds envelopes
 * straight to WsClient's listeners, and comeBack walks a paused activity back to resumed through
 * its Robolectric controller. Message rows are read back as strings, where own messages end in
 * their delivery state and received ones in "in".
 */
package com.raltarex.blackbird.chats

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper.getMainLooper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.raltarex.blackbird.AppTest
import com.raltarex.blackbird.R
import com.raltarex.blackbird.auth.SessionManager
import com.raltarex.blackbird.core.Prefs
import com.raltarex.blackbird.core.WsClient
import com.raltarex.blackbird.settings.PreferencesRepo
import com.raltarex.blackbird.ui.CallsFragment
import com.raltarex.blackbird.ui.SettingsFragment
import com.raltarex.blackbird.ui.StatusFragment
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** A tall screen, so a short chat fits on it whole. */
@Config(qualifiers = "h1000dp")
class ChatJobsTest : AppTest() {
    private val peers = mutableListOf<Peer>()
    private fun peer(name: String) = Peer.login(name).also { peers += it }

    @Before fun noUpdates() = server.offerOnly()
    @After fun closePeers() = peers.forEach { it.close() }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due, which lets tests step
     * past timeouts to the millisecond.
     */
    private fun idle(ms: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun View.t(id: Int) = findViewById<TextView>(id).text.toString()
    private val Activity.rv get() = findViewById<RecyclerView>(R.id.rv_messages)
    private val Activity.sub get() = text(R.id.tv_peer_sub)
    private fun Activity.chatRows() = findViewById<RecyclerView>(R.id.rv_chats).views()

    private fun Activity.openChat(name: String): ChatActivity {
        waitFor { chatRows().any { it.t(R.id.tv_name) == name } }
        chatRows().first { it.t(R.id.tv_name) == name }.performClick()
        return next() as ChatActivity
    }

    private fun Activity.say(text: String) { type(R.id.et_input, text); click(R.id.btn_send) }

    /** The activity coming back to the front, as when the screen above it closes. */
    private fun Activity.comeBack() =
        ReflectionHelpers.getField<ActivityController<*>>(shadowOf(this), "controller").pause().stop().restart().resume()

    /**
     * An EXACTLY measure spec, used to re-measure a view at its current size.
     */
    private fun exactly(px: Int) = View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY)

    /** An envelope reaching the app's socket, handed to its listeners as WsClient hands it. */
    private fun arrive(env: JSONObject) =
        ReflectionHelpers.getField<List<WsClient.Listener>>(WsClient, "listeners").toList().forEach { it.onEnvelope(env) }
    private fun lastDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test fun tabsSwitchTheScreenAndTitle() {
        signIn("alice")
        val main = start() as AppCompatActivity
        for ((tab, title, cls) in listOf(Triple(R.id.tab_calls, "Calls", CallsFragment::class),
            Triple(R.id.tab_status, "Status", StatusFragment::class), Triple(R.id.tab_settings, "Settings", SettingsFragment::class),
            Triple(R.id.tab_chats, "Blackbird", ChatListFragment::class))) {
            // idle(0) runs the posted tab switch without advancing time.
            main.click(tab); idle(0)
            assertEquals(title, main.supportActionBar!!.title)
            // The chats tab's title is the app name rather than "Chats".
            assertTrue(cls.isInstance(main.supportFragmentManager.findFragmentById(R.id.container)))
        }
    }

    @Test fun chatListShowsChatsNewestFirstAndOpensThem() {
        // A brand-new account with no chats, so the list starts on its empty state.
        val me = Peer.signup("newbie")
        SessionManager.set(me.token, me.id, "newbie")
        val main = start()
        waitFor { main.shown(R.id.empty_state) }
        // Only carol is connected, which is why her row later shows the online dot and erin's does
        // not.
        val carol = peer("carol").connect(); val erin = peer("erin")
        carol.post(carol.chatWith(me.id), "Hi from carol")
        val erinChat = erin.chatWith(me.id)
        erin.post(erinChat, "Hi from erin")

        // Types the id into the new-chat dialog's only text field and confirms.
        fun newChat(id: String) {
            main.click(R.id.fab_new_chat)
            val dialog = lastDialog()
            dialog.window!!.decorView.all().filterIsInstance<EditText>().single().setText(id)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // An empty id starts nothing, 999 gives a no-such-user toast, and erin's id opens a chat
        // with her.
        newChat(""); idle(0)
        assertNull(shadowOf(app).nextStartedActivity)
        newChat("999")
        waitFor { ShadowToast.getTextOfLatestToast() == "There is no such user." }
        newChat("${erin.id}")
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val chat = next()
        // A chat opened by id is titled "User <id>" rather than with the peer's name.
        assertEquals("User ${erin.id}", chat.text(R.id.tv_peer_name))
        waitFor { chat.rv.rows().contains("Hi from erin in") }
        chat.say("Hello erin")
        waitFor { chat.rv.rows().contains("Hello erin SENT") }
        // Advancing 300 ms lets the open chat report what it has read, after which the server's
        // read cursor for this account rises above 0.
        idle(300)
        waitFor { server.readCursor(erinChat, me.id) > 0 }
        chat.finish()

        // comeBack runs the resume that closing the chat would bring, after which the list holds
        // both chats.
        main.comeBack()
        waitFor { main.chatRows().size == 2 }
        val (e, c) = main.chatRows()
        // Newest first: erin's chat, whose last message is this account's own and so reads "You:
        // …", sits above carol's, which has one unread message.
        assertEquals(listOf("erin", "You: Hello erin", "carol", "Hi from carol", "1"),
            listOf(e.t(R.id.tv_name), e.t(R.id.tv_subtitle), c.t(R.id.tv_name), c.t(R.id.tv_subtitle), c.t(R.id.tv_unread)))
        assertFalse(main.shown(R.id.empty_state))
        fun View.on(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
        // carol's row shows a time and the online dot; erin's row has no unread badge, since the
        // last message was sent from here, and no dot, since she is not connected.
        assertEquals(listOf(true, true, false, false),
            listOf(c.t(R.id.tv_time).isNotEmpty(), c.on(R.id.online_dot), e.on(R.id.tv_unread), e.on(R.id.online_dot)))
        c.performClick()
        val intent = shadowOf(app).nextStartedActivity
        // The row's intent carries the chat id the server has for the pair, the peer's id and the
        // display name.
        assertEquals(listOf(server.openChat(me.id, carol.id), carol.id, "carol"),
            listOf(intent.getLongExtra("chat_id", 0), intent.getLongExtra("peer_user_id", 0), intent.getStringExtra("peer_display")))
    }

    @Test fun chatLoadsHistoryPagesBackAndCountsArrivalsWhileScrolledUp() {
        val alice = signIn("alice")
        val carol = peer("carol")
        val chatId = carol.chatWith(alice)
        // 55 messages, so the oldest ones are reached only by scrolling up through older pages.
        repeat(55) { carol.post(chatId, "m$it") }
        val chat = start().openChat("carol")
        waitFor { chat.rv.rows().contains("m54 in") }
        // Each poll scrolls back to the top, so another older page is asked for until none is
        // left.
        waitFor { chat.rv.scrollBy(0, -10_000); chat.noMoreHistory }
        // Then scrolls until the first row starts with "[" rather than a message.
        waitFor { chat.rv.scrollBy(0, -10_000); chat.rv.rows().firstOrNull()?.startsWith("[") == true }
        assertEquals(listOf("m0 in", "m1 in"), chat.rv.messages().take(2))
        val rows = chat.rv.adapter!!
        // Rows sharing row 1's view type are messages; exactly 55 means one row per post, with no
        // duplicates where pages meet.
        assertEquals(55, (0 until rows.itemCount).count { rows.getItemViewType(it) == rows.getItemViewType(1) })

        // While the list is scrolled up, new arrivals are counted on the pill instead of moving
        // the list, and clicking the pill scrolls down to them.
        carol.connect().send(chatId, "new 1"); carol.send(chatId, "new 2")
        waitFor { chat.text(R.id.pill_count) == "2" }
        assertTrue(chat.shown(R.id.scroll_pill) && chat.shown(R.id.pill_count))
        chat.click(R.id.scroll_pill)
        waitFor { chat.rv.messages().takeLast(2) == listOf("new 1 in", "new 2 in") }
    }

    @Test fun chatSendsOverSocketAndTicksFollowTheServer() {
        signIn("alice")
        val bob = peer("bob")
        val chat = start().openChat("bob")
        // Messages already in this chat: this account's own show READ and bob's show "in".
        val seeds = listOf("Are we still on for Saturday? READ", "Yes! 10am at the trailhead. in", "Perfect, I'll bring coffee. READ",
            "Don't forget the map this time. in")
        waitFor { chat.rv.messages() == seeds }
        waitFor { WsClient.isOpen() }
        chat.say("one")
        // Forces a synchronous layout so the new row is bound while it is still SENDING.
        chat.rv.apply { measure(exactly(width), exactly(height)); layout(left, top, right, bottom) } // before the ack runs
        assertEquals("one SENDING", chat.rv.rows().lastOrNull())
        // With bob offline the server's ack only reaches SENT; once bob is connected, the next
        // message reaches DELIVERED.
        waitFor { chat.rv.rows().lastOrNull() == "one SENT" }
        bob.connect()
        chat.say("two")
        waitFor { chat.rv.rows().lastOrNull() == "two DELIVERED" }
        // Reading up to the newest id turns every earlier own message READ, not just the last.
        bob.read(1, server.messages(1).last().id)
        waitFor { chat.rv.messages().takeLast(2) == listOf("one READ", "two READ") }
        chat.say("three")
        waitFor { chat.rv.messages().takeLast(2) == listOf("two READ", "three DELIVERED") }
        // A single row for "three" shows the ack updates the bubble already shown rather than
        // adding one.
        assertEquals(1, chat.rv.rows().count { it.startsWith("three") })
    }

    @Test fun chatFallsBackToHttpAndRetriesOrDeletesFailedSends() {
        signIn("erin")
        val chatId = peer("carol").chatWith(server.userId("erin"))
        val chat = start().openChat("carol")
        // The (empty) history has loaded, so it can't replace the bubbles sent below.
        waitFor { WsClient.isOpen() && chat.noMoreHistory }
        // With the socket stopped, the offline banner waits 2 seconds: still hidden at 1900 ms,
        // shown by 2000.
        WsClient.stop()
        idle(1900)
        assertFalse(chat.shown(R.id.banner))
        idle(100)
        assertTrue(chat.shown(R.id.banner))
        // With no socket the message goes over HTTP and still reaches SENT.
        chat.say("by http")
        waitFor { chat.rv.rows().lastOrNull() == "by http SENT" }
        val sent = server.messages(chatId).last()
        assertEquals("by http", sent.text)
        // The socket's echo of that message, coming after the HTTP answer, adds no second bubble.
        val shown = chat.rv.adapter!!.itemCount
        // The envelope is built from the stored message, its cid included, so it matches the
        // bubble already shown.
        arrive(JSONObject().put("t", "msg").put("c", chatId).put("f", sent.from).put("m", sent.id).put("a", sent.at)
            .put("cid", sent.cid).put("b", JSONObject().put("text", sent.text)))
        idle(100)
        assertEquals(shown, chat.rv.adapter!!.itemCount)

        // Nothing listens on port 1, so both sends fail while the socket is also stopped.
        Prefs.put("server_url", "http://127.0.0.1:1")
        chat.say("retry me"); chat.say("delete me")
        waitFor { chat.rv.messages().takeLast(2) == listOf("retry me FAILED", "delete me FAILED") }
        Prefs.remove("server_url")
        WsClient.start()
        waitFor { !chat.shown(R.id.banner) }
        // Taps a failed bubble and picks from its two-item menu, where 0 is Retry and 1 is Delete.
        fun tap(text: String, item: Int) {
            chat.rv.views().first { describe(it).startsWith(text) }.performClick()
            val list = lastDialog().listView
            assertEquals(listOf("Retry", "Delete"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
            list.performItemClick(null, item, 0)
        }
        tap("retry me", 0)
        waitFor { chat.rv.messages().takeLast(2) == listOf("retry me SENT", "delete me FAILED") }
        tap("delete me", 1)
        waitFor { chat.rv.rows().lastOrNull() == "retry me SENT" }
        // The server holds only the HTTP message and the retried one; the deleted message never
        // reached it.
        assertEquals(listOf("by http", "retry me"), server.messages(chatId).map { it.text })
    }

    @Test fun historyThatFailsToLoadSaysWhyAndIsAskedForAgain() {
        val alice = signIn("alice")
        val carol = peer("carol")
        val chatId = carol.chatWith(alice)
        repeat(55) { carol.post(chatId, "m$it") }
        val main = start()
        // The chat list loads before the address is broken, so only the chat's history load fails.
        waitFor { main.chatRows().any { it.t(R.id.tv_name) == "carol" } }
        Prefs.put("server_url", "http://127.0.0.1:1")
        val chat = main.openChat("carol")
        waitFor { chat.window.decorView.byText("Can't reach the server. Check your connection and try again.") != null }
        Prefs.remove("server_url")
        // The error's Retry asks for the history again, and now reaches the server.
        chat.clickText("Retry")
        waitFor { chat.rv.messages().lastOrNull() == "m54 in" }

        // A failed load of an older page ends loadingMore without marking the history complete, so
        // scrolling later asks again.
        Prefs.put("server_url", "http://127.0.0.1:1")
        chat.rv.scrollBy(0, -10_000)
        waitFor { !chat.loadingMore }
        assertFalse(chat.noMoreHistory)
        Prefs.remove("server_url")
        // Scrolling down and then up again asks for the page anew on each poll, until the oldest
        // message is at the top.
        waitFor { chat.rv.scrollBy(0, 100); chat.rv.scrollBy(0, -10_000); chat.rv.messages().firstOrNull() == "m0 in" }
    }

    @Test fun chatShowsPresenceAndTypingAndReportsReads() {
        val dave = signIn("dave")
        val bob = peer("bob").connect()
        val chatId = bob.chatWith(dave)
        val chat = start().openChat("bob")
        // The (empty) history has loaded, so it can't replace the bubbles that arrive below.
        waitFor { chat.sub == "Online" && WsClient.isOpen() && chat.noMoreHistory }
        bob.typing(chatId)
        waitFor { chat.sub == "typing…" }
        // The typing label lasts 6 seconds after the peer's typing event: still shown at 5900 ms,
        // gone at 6000.
        idle(5900)
        assertEquals("typing…", chat.sub)
        idle(100)
        assertEquals("Online", chat.sub)

        // Three keystrokes in quick succession send bob a single typing event, as the count of 1
        // below shows.
        chat.type(R.id.et_input, "h"); chat.type(R.id.et_input, "he"); chat.type(R.id.et_input, "hel")
        waitFor { bob.got("typing").isNotEmpty() }
        bob.send(chatId, "ping")
        waitFor { chat.rv.rows().lastOrNull() == "ping in" }
        // After 300 ms the received ping is reported read over the socket, up to its id, and the
        // server's cursor matches.
        idle(300)
        waitFor { bob.got("read").lastOrNull()?.getLong("up_to") == server.messages(chatId).last().id }
        assertEquals(server.messages(chatId).last().id, server.readCursor(chatId, dave))
        assertEquals(1, bob.got("typing").size)

        // With enterSends on, the Enter key sends the typed text.
        PreferencesRepo.enterSends = true
        chat.type(R.id.et_input, "by enter")
        chat.findViewById<EditText>(R.id.et_input).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        waitFor { bob.got("msg").any { it.getJSONObject("b").getString("text") == "by enter" } }

        // Once bob disconnects, the subtitle turns into a last-seen time.
        bob.close()
        waitFor { chat.sub == "last seen just now" }
    }

    @Test fun peerMessagesNotifyUntilTheirChatIsOpened() {
        val alice = signIn("alice")
        val erin = peer("erin")
        val chatId = erin.chatWith(alice)
        start()
        waitFor { WsClient.isOpen() }
        // With the chat not open, the app notifies messages; a second one updates the same
        // notification, keyed by the chat id, into a two-line summary.
        erin.connect().send(chatId, "Lunch?")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { nm.allNotifications.isNotEmpty() }
        erin.send(chatId, "At noon")
        fun shown() = nm.getNotification(chatId.toInt()).extras
        waitFor { shown().getCharSequence(Notification.EXTRA_TITLE) == "2 new messages" }
        assertEquals(listOf("Lunch?", "At noon"), shown().getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() })
        assertEquals(1, nm.allNotifications.size)

        // Opening the chat from the notification clears it, and messages arriving while the chat
        // is open add no new notification.
        nm.getNotification(chatId.toInt()).contentIntent.send()
        val chat = next() as ChatActivity
        assertTrue(nm.allNotifications.isEmpty())
        waitFor { chat.rv.rows().lastOrNull() == "At noon in" }
        erin.send(chatId, "Still there?")
        waitFor { chat.rv.rows().lastOrNull() == "Still there? in" }
        chat.say("Yes")
        waitFor { chat.rv.rows().lastOrNull() == "Yes DELIVERED" }
        assertTrue(nm.allNotifications.isEmpty())
    }

    @Test fun aLateCloseOfTheOldSocketLeavesTheNewOneOpen() {
        signIn("alice")
        start()
        waitFor { WsClient.isOpen() }
        // The old socket's reader is held on its next envelope until the new socket has opened.
        val gate = Object()
        val reader = AtomicReference<Thread>()
        WsClient.addListener(object : WsClient.Listener {
            override fun onEnvelope(env: JSONObject) {
                if (reader.compareAndSet(null, Thread.currentThread())) synchronized(gate) {}
            }
        })
        synchronized(gate) {
            peer("bob").connect()
            // bob connecting gives the old socket an envelope to read, and its reader blocks on
            // gate, which shows as BLOCKED.
            waitFor { reader.get()?.state == Thread.State.BLOCKED }
            SessionManager.logout()
            signIn("alice"); start()
            waitFor { WsClient.isOpen() }
        }
        // The old reader has read its close and gone back to its pool.
        waitFor { reader.get().state.let { it == Thread.State.WAITING || it == Thread.State.TIMED_WAITING } }
        assertTrue(WsClient.isOpen())
    }

    @Test fun socketConnectsWhereDiscoverySays() {
        val alice = signIn("alice")
        start()
        // The socket URL comes from discovery and is stored in the ws_url pref, and the socket
        // connects there.
        waitFor { Prefs.get("ws_url") == server.wsUrl && WsClient.isOpen() }
        assertTrue(server.isOnline(alice))
    }
}

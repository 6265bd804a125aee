/*
 * Checks three chat pieces against the test server from AppTest. The first is how MessageAdapter
 * orders rows, puts day headers between them and moves each own message through its send states.
 * The second is what MessageRepository returns for history, send, read cursors and presence,
 * including when the server can't be reached. The third is when MessageNotifier posts, trims or
 * clears a chat notification. Adapter rows are read back by binding every position through the
 * adapter's own holders and passing the view to describe, so assertions compare short strings such
 * as "m5 SENT" or "[Today]".
 */
package com.raltarex.blackbird.chats

import android.app.Notification
import android.app.NotificationManager
import android.widget.FrameLayout
import com.raltarex.blackbird.AppTest
import com.raltarex.blackbird.chats.Message.State
import com.raltarex.blackbird.core.Prefs
import com.raltarex.blackbird.notifications.MessageNotifier
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChatRulesTest : AppTest() {
    /** Today at noon, so a day back from it is yesterday at any time of day, across a daylight-saving change too. */
    private val now = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 12) }.timeInMillis
    /**
     * Milliseconds in 24 hours, used to move messages back whole days from now.
     */
    private val day = 86_400_000L

    /**
     * Builds a message in chat 1 whose text is "m", the id and the cid, so m(0, cid = "a") reads
     * "m0a"; the tests build adapters with 1 and expect a sender of 2 to show as the peer's bubble
     * ("in").
     */
    private fun m(id: Long, at: Long = now, from: Long = 1, cid: String? = null, state: State = State.SENT) =
        Message(id, 1, from, "m$id${cid ?: ""}", at, cid, state)

    /** Every row as the list would show it, bound through the adapter's own holders. */
    private fun MessageAdapter.shown() = (0 until itemCount).map { i ->
        onCreateViewHolder(FrameLayout(app), getItemViewType(i)).also { onBindViewHolder(it, i) }.itemView.let(::describe)
    }

    @Test fun messageAdapterHeadersAndStates() {
        val a = MessageAdapter(1)
        a.submitMessages(listOf(m(3, now - 2 * day), m(4, now - day, from = 2), m(5)))
        // The first row, dropped here, is the header above m3; after that a header appears only
        // where the calendar day changes, and m4 from user 2 has no tick.
        assertEquals(listOf("m3 SENT", "[Yesterday]", "m4 in", "[Today]", "m5 SENT"), a.shown().drop(1))
        a.prepend(listOf(m(2, now - 2 * day - 1)))
        a.prepend(listOf(m(1, now - 5 * day)))
        // m2 sits one millisecond before m3 on the same day, so it shares m3's header, while m1
        // five days back gets its own: header, m1, header, m2, m3, header, m4, header, m5.
        assertEquals("HmHmmHmHm", a.shown().joinToString("") { if (it.startsWith("[")) "H" else "m" })

        val b = MessageAdapter(1)
        b.submitMessages(listOf(m(7), m(8, from = 2)))
        b.append(m(0, cid = "a", state = State.SENDING)); b.append(m(0, cid = "b", state = State.SENDING))
        // The ack for "a" gives that pending row id 9; "x" matches no pending cid, so nothing
        // changes.
        b.reconcileAck("a", 9, now); b.reconcileAck("x", 10, now)
        b.applyCursor(9, State.READ); b.applyCursor(9, State.DELIVERED); b.applyCursor(100, State.DELIVERED)
        // The read cursor at 9 marks m7 and the acked m0a READ; the later DELIVERED cursors, even
        // at 100, don't lower them, and the unacked m0b keeps SENDING.
        assertEquals(listOf("m7 READ", "m8 in", "m0a READ", "m0b SENDING"), b.shown().drop(1))
        b.markFailed("b")
        // markFailed and markSending find the pending row by its cid and flip it between FAILED
        // and SENDING.
        assertEquals("m0b FAILED", b.shown().last())
        b.markSending("b")
        assertEquals("m0b SENDING", b.shown().last())
    }

    @Test fun messageRepositoryPathsAndDefaults() = runBlocking {
        signIn("alice")
        // With only a limit, history gives the newest three ids in ascending order; before = 0
        // acts as no bound, and before = 2 keeps only older ids.
        assertEquals(listOf(2L, 3, 4), MessageRepository.history(1, limit = 3).map { it.id })
        assertEquals(listOf(2L, 3, 4), MessageRepository.history(1, 3, before = 0).map { it.id })
        assertEquals(listOf(1L), MessageRepository.history(1, 3, before = 2).map { it.id })

        val sent = MessageRepository.send(1, "over http", "c1")
        val stored = server.messages(1).last()
        // A send over HTTP reports the cid, success, and the id and time the server stored, and
        // the server keeps the cid with the message.
        assertEquals(SendOutcome("c1", true, stored.id, stored.at), sent)
        assertEquals("c1", stored.cid)

        assertEquals(3L, MessageRepository.peerReadUpTo(1))
        // The test server has chat 1 read up to 3; an unknown chat reads as 0 rather than failing.
        assertEquals(0L, MessageRepository.peerReadUpTo(99))
        val bob = Peer.login("bob").connect()
        // connect waits until the server counts bob online, so presence is already true here.
        assertTrue(MessageRepository.presenceOf(bob.id).first)
        bob.close()
        // An unknown user makes presenceOf throw.
        assertTrue(runCatching { MessageRepository.presenceOf(999) }.isFailure)

        Prefs.put("server_url", "http://127.0.0.1:1")
        // With an unreachable server URL, send returns a failed SendOutcome carrying only the cid
        // instead of throwing.
        assertEquals(SendOutcome("c2", false), MessageRepository.send(1, "lost", "c2"))
    }

    @Test fun messageNotifierSkipsOwnOpenAndBlankAndKeepsSixLines() {
        val alice = signIn("alice"); val bob = server.userId("bob")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Feeds the notifier a socket envelope of the form
        // {"t":"msg","c":chat,"f":from,"b":{"text":...}}, as if it came from the server.
        fun msg(chat: Long, from: Long, text: String) = MessageNotifier.onEnvelope(
            JSONObject().put("t", "msg").put("c", chat).put("f", from).put("b", JSONObject().put("text", text)))
        msg(1, alice, "mine"); msg(1, bob, " ")
        MessageNotifier.setActiveChat(2); msg(2, bob, "open")
        // Own messages, blank text and messages for the chat set active all post nothing.
        assertTrue(nm.allNotifications.isEmpty())

        MessageNotifier.setActiveChat(0)
        for (i in 1..7) msg(1, bob, "line $i")
        val extras = nm.getNotification(1).extras
        assertEquals("7 new messages", extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals((2..7).map { "line $it" }, extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() })

        MessageNotifier.setActiveChat(1)
        // Making chat 1 active clears its notification.
        assertTrue(nm.allNotifications.isEmpty())
        MessageNotifier.setActiveChat(0); msg(1, bob, "again")
        // The count starts over after the clear, so one new message gets the single-message title.
        assertEquals("New message", nm.getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE))
        MessageNotifier.setActiveChat(1) // no lines left behind for later tests
    }
}

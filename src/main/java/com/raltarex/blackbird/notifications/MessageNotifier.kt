package com.raltarex.blackbird.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.raltarex.blackbird.R
import com.raltarex.blackbird.auth.SessionManager
import com.raltarex.blackbird.chats.ChatActivity
import com.raltarex.blackbird.core.WsClient
import com.raltarex.blackbird.settings.PreferencesRepo

import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

/**
 * Process-wide message notifier.
 *
 * Listens to WsClient envelopes and posts a notification per chat
 * when a "msg" arrives from someone other than me AND the chat isn't the
 * one the user is currently reading. Respects the user's preview, sound,
 * vibration and grouping prefs.
 */
object MessageNotifier : WsClient.Listener {

    private const val CHANNEL_ID = "blackbird_messages"
    private lateinit var appCtx: Context

    /** The chat ID the user is currently viewing (or 0 = none). */
    @Volatile private var activeChatId: Long = 0L

    /**
     * Holds the last six message texts per chat for the inbox style; each list is guarded by
     * synchronizing on the list itself.
     */
    private val recentLines: ConcurrentHashMap<Long, MutableList<String>> = ConcurrentHashMap()

    /** Messages per chat since it was last opened; recentLines keeps only six of them. */
    private val unreadCounts: ConcurrentHashMap<Long, Int> = ConcurrentHashMap()

    /**
     * Must run before any envelope arrives or setActiveChat() is called, because appCtx is
     * lateinit.
     */
    fun install(ctx: Context) {
        appCtx = ctx.applicationContext
        ensureChannel(appCtx)
        WsClient.addListener(this)
    }

    fun setActiveChat(chatId: Long) {
        activeChatId = chatId
        if (chatId != 0L) {
            // Drop buffered lines and the notification for the chat we just opened.
            recentLines.remove(chatId)
            unreadCounts.remove(chatId)
            // The notification id is the chat id truncated to Int, the same id notify() uses, so
            // this removes that chat's entry.
            notificationManager().cancel(chatId.toInt())
        }
    }

    override fun onEnvelope(env: JSONObject) {
        if (env.optString("t") != "msg") return
        val chatId = env.optLong("c")
        val from   = env.optLong("f")
        if (from == SessionManager.userId()) return       // mine, ignore
        // optLong gives 0 when "c" is missing, so while no chat is open such envelopes match
        // activeChatId and are dropped.
        if (chatId == activeChatId) return                 // user is viewing this chat
        val body = env.optJSONObject("b")
        val text = body?.optString("text").orEmpty()
        if (text.isBlank()) return
        notifyMessage(chatId, from, text)
    }

    override fun onOpen() {}
    override fun onClosed() {}

    private fun notifyMessage(chatId: Long, fromUserId: Long, text: String) {
        val deque = recentLines.getOrPut(chatId) { mutableListOf() }
        synchronized(deque) {
            deque.add(text)
            // At most six lines are kept, oldest first out: the seventh message pushes out the
            // first.
            if (deque.size > 6) deque.removeAt(0)
        }
        val count = unreadCounts.merge(chatId, 1, Int::plus)!!

        // Intent → open ChatActivity (with the right extras)
        val tap = Intent(appCtx, ChatActivity::class.java).apply {
            putExtra("chat_id", chatId)
            putExtra("peer_user_id", fromUserId)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The chat id as request code gives each chat its own PendingIntent. FLAG_UPDATE_CURRENT
        // swaps in the newest extras, so peer_user_id is the latest sender.
        val pi = PendingIntent.getActivity(
            appCtx, chatId.toInt(), tap,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Build the notification
        val privacyOn = PreferencesRepo.hideChatPreviews
        val collapsed = if (privacyOn) "Tap to open" else text

        val builder = NotificationCompat.Builder(appCtx, ensureChannel(appCtx))
            .setSmallIcon(R.drawable.ic_notif_bird)
            .setContentTitle("New message")
            .setContentText(collapsed)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        // With previews hidden, no message text reaches the notification, but the buffer still
        // fills and shows once previews are on.
        if (!privacyOn) {
            val style = NotificationCompat.InboxStyle()
            synchronized(deque) { deque.forEach { style.addLine(it) } }
            // From the second message on, the title and summary become a count, e.g. "3 new
            // messages".
            if (count > 1) style.setSummaryText("$count new messages")
            builder.setStyle(style)
            if (count > 1) builder.setContentTitle("$count new messages")
        }

        // Sound / vibrate
        var defaults = 0
        if (PreferencesRepo.notifSound)   defaults = defaults or NotificationCompat.DEFAULT_SOUND
        if (PreferencesRepo.notifVibrate) defaults = defaults or NotificationCompat.DEFAULT_VIBRATE
        builder.setDefaults(defaults)

        // The group key is per chat, so messages group per conversation rather than app-wide.
        if (PreferencesRepo.notifGroup)   builder.setGroup("blackbird_${chatId}")

        // Posting with the same per-chat id replaces that chat's earlier notification instead of
        // stacking a new one.
        try { notificationManager().notify(chatId.toInt(), builder.build()) }
        catch (_: Throwable) { /* failures to post are ignored */ }
    }

    private fun notificationManager(): NotificationManager =
        appCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * From Android 8 the channel, not setDefaults, decides sound and vibration, and a channel keeps
     * them once made: each on/off pair of the two prefs gets a channel of its own. Returns its id.
     */
    private fun ensureChannel(ctx: Context): String {
        val sound = PreferencesRepo.notifSound
        val vibrate = PreferencesRepo.notifVibrate
        val id = CHANNEL_ID + (if (sound) "" else "_silent") + (if (vibrate) "" else "_still")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return id
        val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (mgr.getNotificationChannel(id) == null) {
            val ch = NotificationChannel(id, "Messages", NotificationManager.IMPORTANCE_HIGH)
            ch.description = "New chat messages"
            if (!sound) ch.setSound(null, null)
            ch.enableVibration(vibrate)
            mgr.createNotificationChannel(ch)
        }
        return id
    }
}

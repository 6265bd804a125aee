/*
 * Turns a chat's messages into a flat list of rows for a RecyclerView, inserting a day header
 * before each run of messages from the same calendar day. Bulk loads go through submitMessages or
 * prepend, and live messages through append. Outgoing messages are found by their cid, so
 * markSending, reconcileAck, markFailed and remove can change their delivery state in place, and
 * applyCursor advances them by server id. Each change to rows is followed by the matching notify
 * call so the list's positions stay in step with what is shown.
 */
package com.raltarex.blackbird.chats

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.raltarex.blackbird.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * myUid decides which messages are outgoing. onRetry is called only when the user taps an outgoing
 * message in the FAILED state.
 */
class MessageAdapter(
    private val myUid: Long,
    private val onRetry: ((Message) -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds day headers, unread dividers and message rows in display order, and every adapter
     * position indexes straight into this list.
     */
    private val rows = mutableListOf<ChatRow>()
    private val timeFmt = SimpleDateFormat("h:mm a", Locale.getDefault())
    private val TYPE_OUT = 1
    private val TYPE_IN = 2
    private val TYPE_DAY = 3
    private val TYPE_UNREAD = 4

    fun submitMessages(msgs: List<Message>) {
        rows.clear()
        rows.addAll(withDayHeaders(msgs))
        notifyDataSetChanged()
    }

    fun append(m: Message) {
        // The day check is made against the last message row, not the last row, so a trailing
        // header or divider does not count as a message.
        val prev = rows.lastOrNull { it is ChatRow.Msg }?.let { (it as ChatRow.Msg).m }
        if (prev == null || !sameDay(prev.atMs, m.atMs)) {
            rows.add(ChatRow.DayHeader(dayLabel(m.atMs)))
            notifyItemInserted(rows.size - 1)
        }
        rows.add(ChatRow.Msg(m))
        notifyItemInserted(rows.size - 1)
    }

    fun markSending(cid: String) {
        val i = rows.indexOfFirst { it is ChatRow.Msg && it.m.cid == cid }
        if (i < 0) return
        val msg = (rows[i] as ChatRow.Msg).m
        rows[i] = ChatRow.Msg(msg.copy(state = Message.State.SENDING))
        notifyItemChanged(i)
    }

    fun remove(cid: String) {
        val i = rows.indexOfFirst { it is ChatRow.Msg && it.m.cid == cid }
        if (i < 0) return
        rows.removeAt(i)
        notifyItemRemoved(i)
    }

    fun prepend(msgs: List<Message>) {
        if (msgs.isEmpty()) return
        val newRows = withDayHeaders(msgs).toMutableList()
        // Only the top header of the current list can duplicate the newer end of the older page.
        // For example, if the page ends with a "Yesterday" header and rows starts with
        // "Yesterday", the existing header is dropped.
        val firstExisting = rows.firstOrNull { it is ChatRow.DayHeader } as? ChatRow.DayHeader
        val lastNewHeader = newRows.asReversed().firstOrNull { it is ChatRow.DayHeader } as? ChatRow.DayHeader
        if (firstExisting != null && lastNewHeader != null && firstExisting.label == lastNewHeader.label) {
            // The older page ends on the same day the current list starts with: drop the now-duplicate existing header
            val idx = rows.indexOf(firstExisting)
            rows.removeAt(idx)
            // The removal is notified before the insert so that idx is still a valid position in
            // the list the view last saw.
            notifyItemRemoved(idx)
        }
        rows.addAll(0, newRows)
        notifyItemRangeInserted(0, newRows.size)
    }

    fun reconcileAck(cid: String, msgId: Long, atMs: Long) {
        val i = rows.indexOfFirst { it is ChatRow.Msg && it.m.cid == cid }
        if (i < 0) return
        val msg = (rows[i] as ChatRow.Msg).m
        rows[i] = ChatRow.Msg(msg.copy(id = msgId, atMs = atMs, state = Message.State.SENT))
        notifyItemChanged(i)
    }

    fun markFailed(cid: String) {
        val i = rows.indexOfFirst { it is ChatRow.Msg && it.m.cid == cid }
        if (i < 0) return
        val msg = (rows[i] as ChatRow.Msg).m
        rows[i] = ChatRow.Msg(msg.copy(state = Message.State.FAILED))
        notifyItemChanged(i)
    }

    /**
     * Apply a delivered/read cursor: advance own outgoing messages with 1 <= id <= upTo up to the
     * given state. Only forward transitions are applied (never downgrades).
     */
    fun applyCursor(upTo: Long, newState: Message.State) {
        // Rows are replaced with copies rather than changed, so each changed position gets its own
        // notifyItemChanged.
        for (i in rows.indices) {
            val row = rows[i]
            // The check relies on the declaration order of Message.State, and ids below 1 are
            // skipped. For example, with upTo = 10 and READ, own messages with ids 1..10 that are
            // still at an earlier state become READ, and ones already at READ or later are left
            // alone.
            if (row is ChatRow.Msg && row.m.from == myUid && row.m.id in 1..upTo &&
                row.m.state.ordinal < newState.ordinal
            ) {
                rows[i] = ChatRow.Msg(row.m.copy(state = newState))
                notifyItemChanged(i)
            }
        }
    }

    /** Highest id of messages sent by the peer, or 0 if there are none. */
    fun lastMsgIdSentToMe(): Long =
        rows.filterIsInstance<ChatRow.Msg>().map { it.m }
            .filter { it.from != myUid && it.id > 0 }.maxOfOrNull { it.id } ?: 0L

    override fun getItemCount() = rows.size

    /**
     * The unread divider gets its own type even though it inflates the same layout as a day
     * header.
     */
    override fun getItemViewType(position: Int) = when (val r = rows[position]) {
        is ChatRow.DayHeader -> TYPE_DAY
        is ChatRow.UnreadDivider -> TYPE_UNREAD
        is ChatRow.Msg -> if (r.m.from == myUid) TYPE_OUT else TYPE_IN
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_DAY -> DayVH(inf.inflate(R.layout.row_day_header, parent, false))
            TYPE_UNREAD -> DayVH(inf.inflate(R.layout.row_day_header, parent, false))
            TYPE_OUT -> OutVH(inf.inflate(R.layout.item_message_out, parent, false))
            else -> InVH(inf.inflate(R.layout.item_message_in, parent, false))
        }
    }

    /**
     * Holders are reused, so every branch sets the click listener, the tint and the alpha again,
     * or the values from an earlier row would remain.
     */
    override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is ChatRow.DayHeader -> (h as DayVH).day.text = row.label
            is ChatRow.UnreadDivider -> (h as DayVH).day.text = "Unread messages"
            is ChatRow.Msg -> {
                val m = row.m
                when (h) {
                    is OutVH -> {
                        h.text.text = m.text
                        h.time.text = timeFmt.format(Date(m.atMs))
                        when (m.state) {
                            Message.State.SENDING -> {
                                h.state.setImageResource(R.drawable.ic_clock)
                                h.state.clearColorFilter()
                                h.itemView.setOnClickListener(null)
                            }
                            Message.State.SENT -> {
                                h.state.setImageResource(R.drawable.ic_tick_single)
                                h.state.clearColorFilter()
                                h.itemView.setOnClickListener(null)
                            }
                            Message.State.DELIVERED -> {
                                h.state.setImageResource(R.drawable.ic_tick_double)
                                h.state.clearColorFilter()
                                h.itemView.setOnClickListener(null)
                            }
                            Message.State.READ -> {
                                h.state.setImageResource(R.drawable.ic_tick_double)
                                h.state.setColorFilter(Color.parseColor("#2196F3"))
                                h.itemView.setOnClickListener(null)
                            }
                            Message.State.FAILED -> {
                                h.state.setImageResource(R.drawable.ic_bang)
                                h.state.clearColorFilter()
                                // Only this branch installs a click listener, so retry is offered
                                // only for FAILED messages.
                                h.itemView.setOnClickListener { onRetry?.invoke(m) }
                                h.itemView.alpha = 0.85f
                                // The early return skips the alpha reset below, which keeps failed
                                // messages at 0.85 while all other states end at 1.
                                return
                            }
                        }
                        h.itemView.alpha = 1f
                    }
                    is InVH -> {
                        h.text.text = m.text
                        h.time.text = timeFmt.format(Date(m.atMs))
                    }
                }
            }
        }
    }

    /**
     * Makes a header for the first message and for each message whose day differs from the last
     * header's message. For example, messages at 23:50 and at 00:10 the next day give header,
     * message, header, message.
     */
    private fun withDayHeaders(msgs: List<Message>): List<ChatRow> {
        if (msgs.isEmpty()) return emptyList()
        val out = ArrayList<ChatRow>()
        var prevAt = 0L
        for (m in msgs) {
            // A prevAt of 0 means no header has been added yet.
            if (prevAt == 0L || !sameDay(prevAt, m.atMs)) {
                out.add(ChatRow.DayHeader(dayLabel(m.atMs)))
                // prevAt moves only when a header is added, so later messages are compared with
                // the first message of the current day. That gives the same result because they
                // share its day.
                prevAt = m.atMs
            }
            out.add(ChatRow.Msg(m))
        }
        return out
    }

    /**
     * Uses the default time zone and compares year and day of year, so 31 Dec and 1 Jan of the
     * next year count as different days.
     */
    private fun sameDay(a: Long, b: Long): Boolean {
        val ca = Calendar.getInstance().apply { timeInMillis = a }
        val cb = Calendar.getInstance().apply { timeInMillis = b }
        return ca[Calendar.YEAR] == cb[Calendar.YEAR] &&
            ca[Calendar.DAY_OF_YEAR] == cb[Calendar.DAY_OF_YEAR]
    }

    private fun dayLabel(atMs: Long): String {
        val d = Calendar.getInstance().apply { timeInMillis = atMs }
        val now = Calendar.getInstance()
        // "Yesterday" is the day one calendar day before now, and a new Calendar is built for each
        // call.
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
        return when {
            sameDay(d.timeInMillis, now.timeInMillis) -> "Today"
            sameDay(d.timeInMillis, yesterday.timeInMillis) -> "Yesterday"
            // Dates in the current year leave out the year and show the weekday, while older ones
            // show day, month and year.
            now[Calendar.YEAR] == d[Calendar.YEAR] ->
                SimpleDateFormat("EEEE, d MMM", Locale.getDefault()).format(d.time)
            else -> SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(d.time)
        }
    }

    /**
     * The holder classes look up their child views once when they are created, so binding does not
     * need to search the view tree again.
     */
    class InVH(v: View) : RecyclerView.ViewHolder(v) {
        val text: TextView = v.findViewById(R.id.tv_text)
        val time: TextView = v.findViewById(R.id.tv_time)
    }

    class OutVH(v: View) : RecyclerView.ViewHolder(v) {
        val text: TextView = v.findViewById(R.id.tv_text)
        val time: TextView = v.findViewById(R.id.tv_time)
        val state: ImageView = v.findViewById(R.id.iv_state)
    }

    class DayVH(v: View) : RecyclerView.ViewHolder(v) {
        val day: TextView = v.findViewById(R.id.tv_day)
    }
}

package com.raltarex.blackbird.chats

/** A row of the message list. */
sealed class ChatRow {
    data class DayHeader(val label: String) : ChatRow()
    object UnreadDivider : ChatRow()
    data class Msg(val m: Message) : ChatRow()
}

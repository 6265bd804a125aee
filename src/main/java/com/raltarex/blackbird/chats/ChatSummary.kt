package com.raltarex.blackbird.chats

/** One entry of the chat list, as GET /v1/chats/ gives it. */
data class ChatSummary(
    val chatId: Long,
    val peerUserId: Long,
    val peerDisplay: String,
    val kind: String,
    val lastText: String,
    val lastAt: Long,
    val lastFromMe: Boolean,
    val unread: Int,
    val peerOnline: Boolean,
)

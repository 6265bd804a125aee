package com.raltarex.blackbird.chats

/** One chat message. State is declared in forward order: MessageAdapter.applyCursor compares ordinals. */
data class Message(
    val id: Long,
    val chatId: Long,
    val from: Long,
    val text: String,
    val atMs: Long,
    val cid: String? = null,
    val state: State,
) {
    enum class State { SENDING, SENT, DELIVERED, READ, FAILED }
}

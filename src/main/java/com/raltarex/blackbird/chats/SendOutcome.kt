package com.raltarex.blackbird.chats

/** What became of a send: queued on a path, with the server's id and time when already known. */
data class SendOutcome(
    val cid: String,
    val queued: Boolean,
    val msgId: Long? = null,
    val atMs: Long? = null,
)

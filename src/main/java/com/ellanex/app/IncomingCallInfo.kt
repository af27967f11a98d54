package com.ellanex.app

/**
 * A call ringing for this user, as the chat socket announces it.
 */
data class IncomingCallInfo(
    val callerId: Int,
    val callerName: String,
    val callerAvatar: String,
    val sessionId: Int,
    val isVideo: Boolean,
)

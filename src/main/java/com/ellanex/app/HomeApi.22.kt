package com.ellanex.app

object HomeApi {
    /**
     * Fields from reactions onward have defaults and may be omitted when constructing a message.
     */
    data class ChatMessage(
        val id: Int,
        val fromId: Int,
        val text: String,
        val createdAt: String,
        val status: String,
        val fromName: String,
        val fromAvatar: String,
        val replyToText: String,
        val replyToSender: String,
        val pinned: Boolean,
        val starred: Boolean,
        val reactions: List<String> = emptyList(),
        val createdAtTs: Long = 0L,
        val voiceUrl: String = "",
        val replyToId: Int = 0,
        val attachmentUrl: String = "",
        val toolUrl: String = "",
        val toolTitle: String = "",
        val isEdited: Boolean = false,
    )

    data class ChatQuota(
        val status: String,
        val remaining: Int
    )

    /**
     * Only ok is required; a result built with ok alone has expired false, an empty message and a
     * null sentMessage, so callers must handle a missing message.
     */
    data class ChatSendResult(
        val ok: Boolean,
        val expired: Boolean = false,
        val message: String = "",
        val sentMessage: ChatMessage? = null,
    )

}

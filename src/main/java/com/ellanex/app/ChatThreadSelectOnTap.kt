package com.ellanex.app

import androidx.compose.runtime.MutableState

// Outside selection mode, a tap makes this message the selected one.

internal class ChatThreadSelectOnTap(
    private val message: HomeApi.ChatMessage,
    private val selectionMode: MutableState<Boolean>,
    private val selectedMessage: MutableState<HomeApi.ChatMessage?>,
) : () -> Unit {
    /**
     * In selection mode a tap is left to the toggle handler, so nothing changes here.
     */
    override fun invoke() {
        if (!selectionMode.value) selectedMessage.value = message
    }
}

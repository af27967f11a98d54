/*
 * Outside selection mode, a tap makes this message the selected one; in selection mode the tap has
 * no effect.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState

class SelectMessageOnTap(
    private val message: HomeApi.ChatMessage,
    private val selectionMode: MutableState<Boolean>,
    private val selectedMessage: MutableState<HomeApi.ChatMessage>,
) : () -> Unit { override fun invoke() { if (!selectionMode.value) selectedMessage.value = message } }

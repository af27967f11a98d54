package com.ellanex.app

import androidx.compose.runtime.MutableState

// Opens the in-chat tool viewer for a tapped tool link.

internal class ChatThreadOpenToolViewer(
    private val toolViewer: MutableState<Pair<String, String>?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // The pair holds the tapped link first and a fixed label second.
        toolViewer.value = it to "\u0623\u062f\u0627\u0629 \u0645\u0646 \u0648\u0639\u064a\u0643"
    }
}

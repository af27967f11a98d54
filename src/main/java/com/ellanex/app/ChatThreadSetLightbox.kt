package com.ellanex.app

import androidx.compose.runtime.MutableState

// Opens the full-screen lightbox for a tapped image bubble.

internal class ChatThreadSetLightbox(
    private val lightboxUrl: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Stores the string as given, with no check for empty or blank values.
        lightboxUrl.value = it
    }
}

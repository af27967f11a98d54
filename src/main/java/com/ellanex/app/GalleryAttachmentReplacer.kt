/*
 * Swaps the pending attachments for a new non-empty batch of files, deleting the old files and
 * marking the batch as not voice.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState

import java.io.File

internal object GalleryAttachmentReplacer {
    fun replace(
        files: List<File>,
        pendingAttachments: MutableState<List<File>>,
        pendingAttachmentIsVoice: MutableState<Boolean>,
    ) {
        // An empty batch is ignored, so failed copies never discard existing attachments.
        if (files.isNotEmpty()) {
            pendingAttachments.value.forEach { it.delete() }
            pendingAttachments.value = files
            pendingAttachmentIsVoice.value = false
        }
    }
}

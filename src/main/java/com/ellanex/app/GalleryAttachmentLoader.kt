/*
 * Copies up to five picked gallery images into cache files, naming each file's extension from the
 * content resolver's MIME type. It then passes the non-null results to GalleryAttachmentReplacer
 * on the main dispatcher.
 */
package com.ellanex.app

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object GalleryAttachmentLoader {
    suspend fun load(
        uris: List<Uri>,
        context: Context,
        pendingAttachments: MutableState<List<File>>,
        pendingAttachmentIsVoice: MutableState<Boolean>,
    ) {
        // At most five images are copied; unreadable ones are skipped.
        val files = uris.take(5).mapNotNull { uri ->
            val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
            // Only PNG and GIF keep their own extension; every other type, including a missing one
            // defaulted to image/jpeg, becomes jpg, so image/webp is saved as jpg.
            val ext = when (mimeType) {
                "image/png" -> "png"
                "image/gif" -> "gif"
                else -> "jpg"
            }
            copyUriToCache(context, uri, ext)
        }
        // If every copy returned null the list arrives empty and the replacer changes nothing.
        withContext(Dispatchers.Main) {
            GalleryAttachmentReplacer.replace(
                files = files,
                pendingAttachments = pendingAttachments,
                pendingAttachmentIsVoice = pendingAttachmentIsVoice,
            )
        }
    }
}

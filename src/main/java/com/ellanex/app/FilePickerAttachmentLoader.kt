/*
 * Turns a picked document URI into a file on the IO dispatcher via createAttachmentFile and, when
 * that yields a file, makes it the sole pending attachment, deleting the previous files and
 * clearing the voice flag.
 */
package com.ellanex.app

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object FilePickerAttachmentLoader {
    suspend fun load(
        context: Context,
        uri: Uri,
        pendingAttachments: MutableState<List<File>>,
        pendingAttachmentIsVoice: MutableState<Boolean>,
    ) {
        val attachment = withContext(Dispatchers.IO) {
            createAttachmentFile(context, uri)
        }
        // A null result leaves the existing attachments and voice flag untouched.
        attachment?.let {
            pendingAttachments.value.forEach { file -> file.delete() }
            pendingAttachments.value = listOf(it)
            pendingAttachmentIsVoice.value = false
        }
    }
}

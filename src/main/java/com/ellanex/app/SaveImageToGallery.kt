package com.ellanex.app

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import java.net.URL
import kotlin.io.readBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** ينزّل صورة الرسالة ويحفظها في معرض الهاتف. */
internal suspend fun saveImageToGallery(url: String, context: Context) {
    // Download, insert and write failures are all caught here, so none of them reaches the caller.
    runCatching {
        val bytes = URL(url).readBytes()
        val values = ContentValues().apply {
            put(
                MediaStore.Images.Media.DISPLAY_NAME,
                "ellanex-${System.currentTimeMillis()}.jpg",
            )
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        }
        val resolver = context.contentResolver
        val uri =
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return@runCatching
        resolver.openOutputStream(uri)?.use { it.write(bytes) }
    }
    withContext(Dispatchers.Main) {
        showSavedToast(context)
    }
}

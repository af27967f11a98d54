/*
 * Opens the system share chooser with the post's text, a blank line and a fixed app link.
 */
package com.ellanex.app

import android.content.Context
import android.content.Intent

class SharePostAction(
    private val context: Context,
    private val post: HomeApi.UserPostItem
) : () -> Unit {
    override fun invoke() {
        // ACTION_SEND with type text/plain offers the message to any app that accepts shared text.
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT,
                "${post.content}\n\nعبر تطبيق وعيك: https://app.example")
        }
        context.startActivity(Intent.createChooser(shareIntent, "مشاركة المنشور"))
    }
}

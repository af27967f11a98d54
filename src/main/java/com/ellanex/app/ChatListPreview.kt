/*
 * Builds the chat-list preview for a conversation: resolveChatPreview picks the text, icon and
 * color for the latest message, and chatListTimeLabel formats its time. The preview trusts the
 * cached message's voice and attachment URLs first, then matches prefixes, suffixes and phrases in
 * the raw text, returning at the first match, so the order of checks settles overlaps. The time
 * label compares calendar days against the device clock.
 */
package com.ellanex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.ui.graphics.Color
import java.text.SimpleDateFormat
import java.util.Calendar

fun resolveChatPreview(rawMsg: String, cached: HomeApi.ChatMessage?): ChatListPreviewInfo {
    // Prefer the structured data of the cached message if available
    if (cached != null) {
        // A non-empty voice URL wins over any attachment, so a message carrying both shows as
        // voice.
        if (cached.voiceUrl.isNotEmpty()) {
            return ChatListPreviewInfo("رسالة صوتية", Icons.Filled.Mic, WaColors.green)
        }
        if (cached.attachmentUrl.isNotEmpty()) {
            val url = cached.attachmentUrl.lowercase()
            // Matching ignores case because the URL was lowercased; a URL with anything after the
            // extension falls through to the document branch.
            if (url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".png") || url.endsWith(".webp") || url.endsWith(".gif")) {
                return ChatListPreviewInfo("صورة", Icons.Filled.Image, ellanexTextSecondary)
            }
            if (url.endsWith(".mp4") || url.endsWith(".mov") || url.endsWith(".avi") || url.endsWith(".mkv")) {
                return ChatListPreviewInfo("فيديو", Icons.Filled.PlayArrow, ellanexTextSecondary)
            }
            // Document or other attachment
            val name = cached.text.ifEmpty { cached.attachmentUrl.substringAfterLast("/") }
            return ChatListPreviewInfo(name.ifEmpty { "مستند" }, Icons.Filled.Description, ellanexTextSecondary)
        }
    }

    // Reached when there is no cached message or it has neither URL; blank or whitespace-only text
    // gets the placeholder with no icon.
    val rawText = rawMsg.trim()
    if (rawText.isEmpty()) {
        return ChatListPreviewInfo("لا توجد رسائل بعد", null)
    }

    val lower = rawText.lowercase()

    // Checked before the media tests so a missed-call notice never shows as media; only this
    // branch passes true.
    if (rawText.contains("مكالمة فائتة") || lower.contains("missed call")) {
        return ChatListPreviewInfo("مكالمة فائتة", Icons.Filled.Call, Color(0xFFFF6B6B), true)
    }

    // "voice-1.jpg" is shown as voice, not image, because voice is tested first.
    if (lower.startsWith("voice-") || lower.endsWith(".m4a") || lower.endsWith(".mp3") || lower.endsWith(".wav") ||
        lower.endsWith(".ogg") || rawText.contains("رسالة صوتية")
    ) {
        return ChatListPreviewInfo("رسالة صوتية", Icons.Filled.Mic, WaColors.green)
    }

    if (lower.startsWith("img-") || lower.startsWith("image-") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || 
        lower.endsWith(".png") || lower.endsWith(".webp") || lower.endsWith(".gif")
    ) {
        return ChatListPreviewInfo("صورة", Icons.Filled.Image, ellanexTextSecondary)
    }

    if (lower.startsWith("video-") || lower.endsWith(".mp4") || lower.endsWith(".mov") || lower.endsWith(".avi") ||
        lower.endsWith(".mkv")
    ) {
        return ChatListPreviewInfo("فيديو", Icons.Filled.PlayArrow, ellanexTextSecondary)
    }

    val docExt = listOf(".pdf", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".txt", ".zip", ".rar", ".7z", ".csv")
    
    if (docExt.any { lower.endsWith(it) }) {
        // For "files/report.pdf" the name becomes "report.pdf"; text without a slash is kept
        // whole.
        val displayName = rawText.substringAfterLast("/").ifEmpty { "مستند" }
        return ChatListPreviewInfo(displayName, Icons.Filled.Description, ellanexTextSecondary)
    }

    // Plain text passes through trimmed, with no icon.
    return ChatListPreviewInfo(rawText, null)
}

fun chatListTimeLabel(raw: String, ts: Long): String {
    // Values above the threshold are read as epoch milliseconds and smaller positive ones as
    // seconds, so 1_700_000_000 becomes 1_700_000_000_000 ms; zero or negative falls back to
    // parsing raw, and a failed parse returns an empty label.
    val d = when {
        // Milliseconds
        ts > 30_000_000_000L -> java.util.Date(ts)
        // Unix seconds
        ts > 0L -> java.util.Date(ts * 1000)
        // Parse the raw date string
        else -> parseMsgDate(raw) ?: return ""
    }
    // Days are compared as yyyy-MM-dd strings in the default time zone, so a message is "today" by
    // calendar day, not within 24 hours.
    val todayStr = SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
    // Subtracting one DAY_OF_YEAR rolls back across month and year boundaries.
    val yesterdayCal = Calendar.getInstance().also { it.add(Calendar.DAY_OF_YEAR, -1) }
    val yestStr = SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(yesterdayCal.time)
    val dayStr = SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(d)
    return when (dayStr) {
        todayStr -> chatFmtTime(d)
        yestStr -> "أمس"
        else -> SimpleDateFormat("d MMM", java.util.Locale("ar")).format(d)
    }
}

/**
 * 24-hour clock, for example 14:05.
 */
private fun chatFmtTime(d: java.util.Date): String =
    SimpleDateFormat("HH:mm", java.util.Locale.US).format(d)

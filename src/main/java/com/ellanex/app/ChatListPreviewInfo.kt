/*
 * Preview data for a chat list row: text, an optional tinted icon and a missed-call flag.
 */
package com.ellanex.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class ChatListPreviewInfo(
    val text: String,
    val icon: ImageVector? = null,
    val iconTint: Color = ellanexTextSecondary,
    val isMissedCall: Boolean = false
)

package com.ellanex.app

import androidx.compose.ui.graphics.Color

/**
 * Chat palette kept apart from the theme. HeaderBg and Other share one value, as do ChatBg and
 * ListBg.
 */
object WaColors {
    val Mine = Color(0xFF005C4B)
    val Other = Color(0xFF202C33)
    val HeaderBg = Color(0xFF202C33)
    val ChatBg = Color(0xFF0B141A)
    val ListBg = Color(0xFF0B141A)
    val DayBg = Color(0xFF182229)
    val Green = Color(0xFF25D366)
    val Tick = Color(0xFF53BDEB)
    val ChipSel = Color(0xFF2A3942)
    val AvatarBg = Color(0xFF3B4A54)
    val Shadow = Color(0x22000000)
}

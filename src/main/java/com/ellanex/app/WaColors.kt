package com.ellanex.app

import androidx.compose.ui.graphics.Color

/**
 * Chat palette kept apart from the theme. headerBg and other share one value, as do chatBg and
 * listBg.
 */
object WaColors {
    val mine = Color(0xFF005C4B)
    val other = Color(0xFF202C33)
    val headerBg = Color(0xFF202C33)
    val chatBg = Color(0xFF0B141A)
    val listBg = Color(0xFF0B141A)
    val dayBg = Color(0xFF182229)
    val green = Color(0xFF25D366)
    val tick = Color(0xFF53BDEB)
    val chipSel = Color(0xFF2A3942)
    val avatarBg = Color(0xFF3B4A54)
    val shadow = Color(0x22000000)
}

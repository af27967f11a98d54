package com.ellanex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** يُظهر شريط «رسالة جديدة من …» ثم يخفيه لاحقاً. */
internal suspend fun showOtherConvBanner(
    sender: String,
    otherConvBanner: MutableState<String?>,
) {
    val text = "رسالة جديدة من $sender"
    otherConvBanner.value = text
    delay(5000)
    // Clear only if no newer banner replaced this text during the wait.
    if (otherConvBanner.value == text) otherConvBanner.value = null
}

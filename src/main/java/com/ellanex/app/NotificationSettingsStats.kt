/*
 * Fetches notification statistics from HomeApi into caller-owned state, then clears the loading
 * flag.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState

/** تحميل الإحصاءات. */
suspend fun loadNotificationStats(stats: MutableState<HomeApi.NotifStats?>, statsLoading: MutableState<Boolean>) {
    stats.value = HomeApi.notificationStats()
    statsLoading.value = false
}

package com.ellanex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Routes to the notification and marks it read in the background if it is unread.
 */
internal class NotificationSheetOpenNotif(
    private val notif: HomeApi.Notif
) : () -> Unit {
    override fun invoke() {
        // Routing happens on every tap, read or not, before any network work.
        NotifRouter.open(notif.id, notif.link)
        if (!notif.read) {
            // The scope is not tied to any lifecycle, and runCatching discards any failure.
            CoroutineScope(Dispatchers.IO).launch {
                runCatching { HomeApi.markNotificationRead(notif.id) }
            }
        }
    }
}

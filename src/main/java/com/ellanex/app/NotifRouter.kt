package com.ellanex.app

import android.net.Uri

/**
 * Opens what a notification points at: its link is routed like the app's own deep links, so a
 * specialist or dashboard link opens that screen.
 */
object NotifRouter {
    fun set(id: Int, link: String) {
        if (link.isNotBlank()) MainActivity.route(Uri.parse(link))
    }
}

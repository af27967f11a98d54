package com.ellanex.app

import android.net.Uri
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Opens what a notification points at: a specialist or dashboard link is routed like the app's
 * own deep links; a chat or profile link goes to the nav host as (id, screen).
 */
object NotifRouter {
    private val queue = Channel<Pair<Int, String>>(Channel.UNLIMITED)
    val links: Flow<Pair<Int, String>> = queue.receiveAsFlow()

    // Web links name the page (/chat, /messages.php, /profile); the app's own use its host.
    fun open(id: Int, link: String) {
        if (link.isBlank()) return
        val uri = Uri.parse(link)
        val first = ((if (uri.scheme == "ellanex") listOfNotNull(uri.host) else emptyList()) + uri.pathSegments).firstOrNull()
        when (first?.substringBefore('.')) {
            "chat", "chats", "messages" -> queue.trySend(id to "chats")
            "profile", "bookings" -> queue.trySend(id to "profile")
            else -> MainActivity.route(uri)
        }
    }
}

// Part of the backend stand-in: a replacement for the app's PHP backend, which can't be had here.
// Conversations and messages.
package backend

import org.json.JSONObject

val chatRoutes: Map<String, Route> = mapOf(
)

fun BackendServer.chatFrame(userId: Int, frame: JSONObject) {
}

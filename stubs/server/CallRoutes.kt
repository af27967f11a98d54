// Part of the backend stand-in: a replacement for the app's PHP backend, which can't be had here.
// Calls: session state, tokens, the copilot.
package backend

import org.json.JSONObject

val callRoutes: Map<String, Route> = mapOf(
)

fun BackendServer.callFrame(userId: Int, frame: JSONObject) {
}

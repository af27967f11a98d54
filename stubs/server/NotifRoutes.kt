// Part of the backend stand-in: a replacement for the app's PHP backend, which can't be had here.
// Notifications and their settings.
package backend

val notifRoutes: Map<String, Route> = mapOf(
)

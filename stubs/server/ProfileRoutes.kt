// Part of the backend stand-in: a replacement for the app's PHP backend, which can't be had here.
// The user's profile, notes, bookings as a client, account settings.
package backend

val profileRoutes: Map<String, Route> = mapOf(
)

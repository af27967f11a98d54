// Part of the backend stand-in: a replacement for the app's PHP backend, which can't be had here.
// A specialist's schedule settings and dashboard.
package backend

val scheduleRoutes: Map<String, Route> = mapOf(
)

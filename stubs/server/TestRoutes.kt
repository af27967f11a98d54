// Part of the backend stand-in: a replacement for the app's PHP backend, which can't be had here.
// The tools tab's tests.
package backend

val testRoutes: Map<String, Route> = mapOf(
)

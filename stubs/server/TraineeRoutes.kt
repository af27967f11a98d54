// Part of the backend stand-in: a replacement for the app's PHP backend, which can't be had here.
// The trainee application.
package backend

val traineeRoutes: Map<String, Route> = mapOf(
)

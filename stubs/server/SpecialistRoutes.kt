// Part of the backend stand-in: a replacement for the app's PHP backend, which can't be had here.
// A specialist's page, booking and payment.
package backend

val specialistRoutes: Map<String, Route> = mapOf(
)

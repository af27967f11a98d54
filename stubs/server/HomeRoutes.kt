// Part of the backend stand-in: a replacement for the app's PHP backend, which can't be had here.
// The home page, bars, tools, feed, posts, likes, comments, search and the specialists list.
package backend

val homeRoutes: Map<String, Route> = mapOf(
)

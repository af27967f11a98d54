package com.ellanex.app

/**
 * Holds only value types, which compare by field values. HomeData needs every section except
 * banner and stats, which may be null. LivekitInfo can be built with no arguments because every
 * field has a default.
 */
object HomeApi {

    /** Platform counts with their display labels. */
    data class HomeStats(val users: Int, val specialists: Int, val sessions: Int, val scales: Int, val labels: Map<String,String>)

    /** The whole landing page. */
    data class HomeData(
        val banner: Banner?,
        val hero: Hero,
        val noor: Noor,
        val stats: HomeStats?,
        val whyTitle: String,
        val whyItems: List<String>,
        val whyClosing: String,
        val showcaseTitle: String,
        val showcase: List<ToolItem>,
        val specialistsTitle: String,
        val trust: List<TrustItem>,
        val postsTitle: String,
        val stepsTitle: String,
        val steps: List<StepItem>,
        val toolsTitle: String,
    )

    /** The guest/user identity. */
    data class Me(val name: String, val avatar: String, val handle: String, val role: String, val plan: String, val guest: Boolean)

    /** Identity card: whether it exists and where it lives. */
    data class IdentityCard(val exists: Boolean, val url: String)

    /** Result of a like/unlike toggle. */
    data class LikeResult(val liked: Boolean, val count: Int)

    /** LiveKit join info. */
    data class LivekitInfo(val token: String = "", val url: String = "", val room: String = "", val kind: String = "video", val bookingId: Int = 0, val convId: Int = 0)
}

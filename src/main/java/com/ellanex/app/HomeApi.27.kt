package com.ellanex.app

object HomeApi {

    /**
     * Every field has a default, so PriceInfo() is valid; symbol is written "\$" so Kotlin reads a
     * literal dollar sign rather than the start of a string template.
     */
    data class PriceInfo(
        val price: Double = 0.0,
        val currency: String = "USD",
        val symbol: String = "\$",
        val minutes: Int = 50,
        val priceEgp: Int = 0,
    )

    // ── API models ──────────────────────────────────────────────────────────

    data class PostComment(
        val id: Int,
        val name: String,
        val pic: String,
        val content: String,
        val timeText: String,
    )

    /**
     * Only the fields through comments are required; the rest default to empty strings, false or
     * zero.
     */
    data class PostItem(
        val id: Int,
        val name: String,
        val pic: String,
        val category: String,
        val content: String,
        val likes: Int,
        val comments: Int,
        val imagePath: String = "",
        val audioPath: String = "",
        val isAnonymous: Boolean = false,
        val liked: Boolean = false,
        val timeText: String = "",
        val reviewRating: Int = 0,
        val specialistName: String = "",
        val specialistHandle: String = "",
    )

    data class PostsPage(val items: List<PostItem>, val hasMore: Boolean)

    data class SearchHit(
        val id: String,
        val type: String,
        val title: String,
        val desc: String,
        val url: String,
        val user: String,
    )

    data class RatingsPage(
        val total: Int = 0,
        val items: List<SpecialistRating> = emptyList(),
    )
}

package com.ellanex.app

object HomeApi {

    data class ContentItem(
        val id: Int,
        val title: String,
        val desc: String,
        val thumb: String,
        val type: String,           // 'article' | 'podcast' | 'video' | 'book'
        val duration: String,
        val views: Int,
        val publisherName: String,
        val publisherAvatar: String,
        val publisherHandle: String,
        val slug: String,
        val slugEn: String,
        val createdAt: String
    ) {
        /**
         * غير المقالات التي لها ناشر ورابط إنجليزي تُفتح في صفحة البث،
         * وإلا صفحة المحتوى بالـ slug.
         */
        val path: String
            get() = when {
                // Only non-articles with both slugEn and publisherHandle get the watch route, e.g.
                // handle "abc", slugEn "ep-1" gives "/watch/abc/ep-1"; articles always use slug.
                type != "article" && slugEn.isNotEmpty() && publisherHandle.isNotEmpty() ->
                    "/watch/${publisherHandle}/${slugEn}"
                // With an empty slug the path is still "/content/", never empty.
                slug.isNotEmpty() -> "/content/${slug}"
                else -> "/content/"
            }
        val url: String get() = "https://media-portal.example$path"

        /**
         * Unknown types are labelled as articles.
         */
        val typeAr: String get() = when (type) {
            "article" -> "مقال"
            "podcast" -> "بودكاست"
            "video" -> "فيديو"
            "book" -> "كتاب"
            else -> "مقال"
        }

        val thumbUrl: String get() = when {
            thumb.isEmpty() -> ""
            // Any value starting with "http", including "https", is kept as an absolute URL;
            // anything else is taken as a site path.
            thumb.startsWith("http") -> thumb
            else -> "https://media-portal.example${thumb}"
        }
    }

    data class ContentPage(val items: List<ContentItem>, val hasMore: Boolean)

    /** منشور واحد */
    data class ContentPost(
        val id: Int,
        val title: String,
        val description: String,
        val thumbnail: String,
        val type: String,
        val createdAt: String
    )

    /** محادثة في صندوق الرسائل. */
    data class Conversation(
        val id: Int,
        val type: String,
        val title: String,
        val lastMessage: String,
        val lastAt: String,
        val otherId: Int,
        val otherName: String,
        val otherPic: String,
        val online: Boolean = false,
        val lastAtTs: Long = 0L,
        val sessionId: Int = 0,
        val handle: String = ""
    )
}

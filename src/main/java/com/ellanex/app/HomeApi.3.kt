package com.ellanex.app

import java.net.URLEncoder

object HomeApi {

    suspend fun contentPaged(limit: Int, offset: Int, type: String): ContentPage = try {
        val url = "/api/get_content.php?limit=$limit&offset=$offset&type=" + URLEncoder.encode(type, "UTF-8")
        val root = get(url)
        // A missing "content" array ends paging: the page is empty and has_more is false.
        val arr = root.optJSONArray("content") ?: return ContentPage(emptyList(), false)
        // Entries that are not JSON objects are skipped, so items can be fewer than arr.length().
        val items = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            ContentItem(
                id = o.optInt("id"),
                title = o.optStr("title"),
                description = o.optStr("description"),
                thumbnail = o.optStr("thumbnail"),
                type = o.optStr("type"),
                duration = o.optStr("duration"),
                views = o.optInt("views"),
                publisherName = o.optStr("publisher_name"),
                publisherAvatar = o.optStr("publisher_avatar"),
                publisherHandle = o.optStr("publisher_handle"),
                slug = o.optStr("slug"),
                slugEn = o.optStr("slug_en"),
                createdAt = o.optStr("created_at"),
            )
        }
        ContentPage(items, root.optBoolean("has_more", false))
    } catch (e: Exception) {
        ContentPage(emptyList(), false)
    }

    suspend fun postsPaged(limit: Int = 10, offset: Int = 0): PostsPage = try {
        val root = get("/app/Api/get_posts.php?limit=$limit&offset=$offset")
        // Either a "data" or a "posts" array is accepted; "data" wins if both exist.
        val arr = root.optJSONArray("data") ?: root.optJSONArray("posts")
            ?: return PostsPage(emptyList(), false)
        val items = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Each field falls back to an alternate key. Counts use the *_count key whenever it is
            // present, even if it holds 0.
            PostItem(
                id = o.optInt("id"),
                name = o.optStr("name").ifEmpty { o.optStr("user_name") },
                profilePic = o.optStr("profile_pic").ifEmpty { o.optStr("user_pic") },
                category = o.optStr("category"),
                content = o.optStr("content"),
                likesCount = if (o.has("likes_count")) o.optInt("likes_count") else o.optInt("likes"),
                commentsCount = if (o.has("comments_count")) o.optInt("comments_count") else o.optInt("comments"),
                imagePath = o.optStr("image_path"),
                audioPath = o.optStr("audio_path"),
                isAnonymous = o.optInt("is_anonymous") == 1,
                likedByMe = o.optBoolean("liked_by_me", false),
                createdAt = o.optStr("created_at"),
                reviewRating = o.optInt("review_rating"),
                specialistName = o.optStr("specialist_name"),
                specialistHandle = o.optStr("specialist_handle"),
            )
        }
        // A full page suggests that more posts may follow
        PostsPage(items, arr.length() >= limit)
    } catch (e: Exception) {
        PostsPage(emptyList(), false)
    }

    /**
     * Unlike the other calls, this throws on a non-success status. It uses the server message, or
     * a fixed Arabic text if that is empty.
     */
    suspend fun togglePostLike(postId: Int): LikeResult {
        val root = postForm("/api/toggle_like.php", mapOf("post_id" to postId.toString()))
        if (root.optStr("status") != "success") {
            throw Exception(root.optStr("message").ifEmpty { "تعذر تنفيذ الإعجاب" })
        }
        // Only the action "liked" counts as liked. The count comes from the server.
        return LikeResult(root.optStr("action") == "liked", root.optInt("count"))
    }

    suspend fun postComments(postId: Int): List<PostComment> = try {
        val root = get("/api/get_post_comments.php?post_id=$postId")
        val arr = root.optJSONArray("comments") ?: return emptyList()
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // A blank commenter name is shown as a fixed placeholder.
            PostComment(
                id = o.optInt("id"),
                name = o.optStr("name").ifEmpty { "مشارك" },
                profilePic = o.optStr("profile_pic"),
                content = o.optStr("content"),
                createdAt = o.optStr("created_at"),
            )
        }
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Failure is reported as false, not thrown, and so is any non-success status.
     */
    suspend fun addPostComment(postId: Int, content: String): Boolean {
        val root = postForm("/api/save_comment.php",
            mapOf("post_id" to postId.toString(), "content" to content))
        return root.optStr("status") == "success"
    }

    suspend fun ratePost(postId: Int, rating: Int): Boolean {
        val root = postForm("/api/rate_post.php",
            mapOf("post_id" to postId.toString(), "rating" to rating.toString()))
        return root.optStr("status") == "success"
    }

}

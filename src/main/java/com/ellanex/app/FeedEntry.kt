package com.ellanex.app

/**
 * 홈 피드 항목 — 게시글 + 콘텐츠 + 도구.
 * Home 피드의 sealed item type.
 */
sealed interface FeedEntry {
    /**
     * Being sealed, a `when` over entries must handle Post, Content and Tool.
     */
    data class Post(val post: HomeApi.PostItem) : FeedEntry
    data class Content(val item: HomeApi.ContentItem) : FeedEntry
    data class Tool(val tool: HomeApi.ToolItem) : FeedEntry
}

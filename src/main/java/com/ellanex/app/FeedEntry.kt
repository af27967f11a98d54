package com.ellanex.app

/**
 * A home feed entry: a post, a content item or a tool.
 * The home feed's sealed item type.
 */
sealed interface FeedEntry {
    /**
     * Being sealed, a `when` over entries must handle Post, Content and Tool.
     */
    data class Post(val post: HomeApi.PostItem) : FeedEntry
    data class Content(val item: HomeApi.ContentItem) : FeedEntry
    data class Tool(val tool: HomeApi.ToolItem) : FeedEntry
}

/*
 * Watches the last-visible index of the feed and calls loadMore near the end. All paging state
 * lives in shared MutableState holders that are passed through untouched.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class FeedLoadMoreCollector(
    private val feed: List<FeedEntry>,
    private val busy: MutableState<Boolean>,
    private val postsMore: MutableState<Boolean>,
    private val contentMore: MutableState<Boolean>,
    private val pageSize: Int,
    private val posts: MutableState<List<HomeApi.PostItem>>,
    private val contents: MutableState<List<HomeApi.ContentItem>>,
    private val failed: MutableState<Boolean>
) : FlowCollector<Int> {
    // Loads the next page once the last visible index gets within four entries of the end.
    override suspend fun emit(value: Int) {
        val last = value
        // Without isNotEmpty, an empty feed gives a threshold of -4 and every index would pass.
        // With 20 entries, loading starts at index 16. busy prevents overlapping requests, and
        // loading stops once neither source has more.
        if (last >= feed.size - 4 && feed.isNotEmpty()
            && !this.busy.value && (this.postsMore.value || this.contentMore.value)
        ) {
            loadMore(this.pageSize, this.busy, this.postsMore, this.contentMore, this.posts, this.contents,
                this.failed)
        }
    }
}

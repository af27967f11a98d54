/*
 * Holds the paging settings and the shared loading, result and query states, so a caller can fetch
 * the next page with one suspend call to load, which hands everything to loadPage.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState

/** Loads a page of specialists with the given server filter (not a reset load). */
internal class SpecPageLoader(
    private val pageSize: Int,
    private val serverFilter: HomeApi.SpecFilter,
    private val loadingPage: MutableState<Boolean>,
    private val loadFailed: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val isTraineesTab: MutableState<Boolean>,
    private val items: MutableState<List<HomeApi.SpecialistItem>>,
    private val query: MutableState<String>,
    private val hasMore: MutableState<Boolean>,
) {
    suspend fun load() {
        // The arguments are passed by position, so their order must follow loadPage's parameter
        // list exactly.
        loadPage(
            pageSize, serverFilter, loadingPage, loadFailed, loadingMore,
            isTraineesTab, items, query, hasMore, false,
        )
    }
}

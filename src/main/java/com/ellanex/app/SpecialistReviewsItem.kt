/*
 * Renders the reviews card inside a lazy list item and pages in more reviews on demand. The card's
 * state lives in MutableState holders passed in by the caller, so the card recomposes as the load
 * coroutine appends reviews, updates the total and toggles the busy flag. Loading starts only once
 * details is non-null, because its id selects whose ratings are fetched.
 */
package com.ellanex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The reviews card, with "load more", as a LazyColumn item. */
internal class SpecialistReviewsItem(
    private val details: MutableState<HomeApi.SpecialistDetails?>,
    private val scope: CoroutineScope,
    private val reviewsBusy: MutableState<Boolean>,
    private val reviews: MutableState<List<HomeApi.SpecialistReview>>,
    private val reviewsTotal: MutableState<Int>,
    private val avg: MutableState<Double>,
    private val ratingCount: MutableState<Int>,
    private val reviewsLoading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
                // --- Reviews
                ReviewsCard(
                    avg = avg.value,
                    ratingCount = ratingCount.value,
                    reviews = reviews.value,
                    reviewsLoading = reviewsLoading.value,
                    canLoadMore = reviews.value.size < reviewsTotal.value,
                    loadingMore = reviewsBusy.value,
                    onLoadMore = {
                        val d = details.value
                        if (d != null) scope.launch {
                            // The check runs inside the coroutine, so a tap while a page is in
                            // flight, or once the list has reached the total, does nothing.
                            if (reviewsBusy.value || reviews.value.size >= reviewsTotal.value) return@launch
                            reviewsBusy.value = true
                            try {
                                // The offset is the number of reviews already shown, so with 10
                                // loaded the next page starts at index 10.
                                val page = HomeApi.specialistRatings(d.id, offset = reviews.value.size)
                                if (!page.items.isNullOrEmpty()) {
                                    reviews.value = reviews.value + page.items.map {
                                        HomeApi.SpecialistReview(it.rating.toDouble(), it.comment, it.createdAt, it.userName, it.userPic)
                                    }
                                }
                                // The total is refreshed from each page, which can switch
                                // canLoadMore off.
                                reviewsTotal.value = page.total
                            } catch (_: Exception) { /* failed: the user can simply try again */ }
                            // Reached after success or a caught Exception, so the load-more
                            // control becomes usable again either way.
                            reviewsBusy.value = false
                        }
                    },
                )
    }
}

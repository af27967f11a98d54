/*
 * Renders a minimum-rating select in a lazy list item; the rating is kept as a Double but passes
 * through FilterSelect as a string.
 */
package com.ellanex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Minimum-rating quick select. */
internal class SpecRatingFilter(private val minRating: MutableState<Double>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val rating = minRating.value
        // Matching uses exact Double equality, so a value such as 3.5 shows the catch-all label.
        val label = when (rating) {
            3.0 -> "+3"
            4.0 -> "+4"
            4.5 -> "+4.5"
            else -> "الكل"
        }
        // Option keys are the ratings' string forms ("0.0", "3.0", ...)
        val options = listOf(
            0.0 to "الكل",
            3.0 to "3+ فأعلى",
            4.0 to "4+ فأعلى",
            4.5 to "4.5 فأعلى",
        ).map { (v, t) -> v.toString() to t }
        // "4.5" parses back to 4.5, while a key that fails to parse resets the minimum to 0.0.
        val writer = remember { { v: String -> minRating.value = v.toDoubleOrNull() ?: 0.0 } }
        FilterSelect("التقييم", label, options, writer)
    }
}

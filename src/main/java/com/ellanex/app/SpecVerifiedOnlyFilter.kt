/*
 * Draws the verified-only toggle in a lazy list item, backed by the verifiedOnly state.
 */
package com.ellanex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** "موثّق" quick toggle. */
internal class SpecVerifiedOnlyFilter(private val verifiedOnly: MutableState<Boolean>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val on = verifiedOnly.value
        // remember keeps one writer instance across recompositions, so the toggle gets the same
        // callback each time.
        val writer = remember { { v: Boolean -> verifiedOnly.value = v } }
        FilterToggle("موثّق", on, writer)
    }
}

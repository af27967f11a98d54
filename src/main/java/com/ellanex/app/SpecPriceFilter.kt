/*
 * Renders a price-tier select in a lazy list item, mapping the stored priceSel key to a short
 * label and saving the picked key back into priceSel.
 */
package com.ellanex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Price tier filter. */
internal class SpecPriceFilter(private val priceSel: MutableState<String>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val value = priceSel.value
        // Any key outside the three tiers falls through to the catch-all label.
        val label = when (value) {
            "0-500" -> "أقل من 500"
            "500-1000" -> "500-1000"
            "1000+" -> "أكثر من 1000"
            else -> "الكل"
        }
        // These keys must match the when branches above, or a picked tier would show the catch-all
        // label.
        val options = listOf(
            "" to "الكل",
            "0-500" to "أقل من 500 ج.م",
            "500-1000" to "500 - 1000 ج.م",
            "1000+" to "أكثر من 1000 ج.م",
        )
        val writer = remember { { v: String -> priceSel.value = v } }
        FilterSelect("السعر", label, options, writer)
    }
}

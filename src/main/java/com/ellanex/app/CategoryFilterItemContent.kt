/*
 * Renders a lazy-list item with a select for the category, where each choice is written back into
 * the caller's categoryState.
 */
package com.ellanex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CategoryFilterItemContent(
    private val categoryState: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        FilterSelect(
            label = "التخصص",
            value = categoryState.value,
            options = specCategories.map { it to it },
            onSelect = { categoryState.value = it },
        )
    }
}

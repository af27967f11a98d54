/*
 * Renders a gender select in a lazy list item, showing a label for the current mode and storing
 * the chosen key back into the shared genderMode state.
 */
package com.ellanex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Gender mode filter. */
internal class SpecGenderFilter(private val genderMode: MutableState<String>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val mode = genderMode.value
        // Any value other than "my" or "opposite" shows the any-gender label, whether it is "any"
        // or an unknown string.
        val label = when (mode) {
            "my" -> "جنسي فقط"
            "opposite" -> "الجنس الآخر"
            else -> "أي جنس"
        }
        val options = listOf(
            "any" to "أي جنس",
            "my" to "جنسي فقط",
            "opposite" to "الجنس الآخر",
        )
        val writer = remember { { v: String -> genderMode.value = v } }
        FilterSelect("الجنس", label, options, writer)
    }
}

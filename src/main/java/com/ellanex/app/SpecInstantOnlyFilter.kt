/*
 * Draws the instant-only toggle in a lazy list item, reading its on state from instantOnly and
 * writing each change back to that state.
 */
package com.ellanex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** "فوري" quick toggle. */
internal class SpecInstantOnlyFilter(private val instantOnly: MutableState<Boolean>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val on = instantOnly.value
        val writer = remember { { v: Boolean -> instantOnly.value = v } }
        FilterToggle("فوري", on, writer)
    }
}

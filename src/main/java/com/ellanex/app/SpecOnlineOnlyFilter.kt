/*
 * Shows the online-only toggle in a lazy list item; the current onlineOnly value drives the toggle
 * and the remembered writer stores each change back.
 */
package com.ellanex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** "متاح الآن" quick toggle. */
internal class SpecOnlineOnlyFilter(private val onlineOnly: MutableState<Boolean>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val on = onlineOnly.value
        val writer = remember { { v: Boolean -> onlineOnly.value = v } }
        FilterToggle("متاح الآن", on, writer)
    }
}

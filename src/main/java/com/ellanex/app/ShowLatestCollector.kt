package com.ellanex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** يخفي زر «الأحدث» تلقائياً عند الوصول للأسفل. */
internal class ShowLatestCollector(private val showLatest: MutableState<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False is ignored: leaving the bottom never re-shows the button here.
        if (value) showLatest.value = false
    }
}

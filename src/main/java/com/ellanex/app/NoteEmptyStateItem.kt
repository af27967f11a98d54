/*
 * Renders a centered icon and message for a lazy list that has no notes to show, choosing the
 * message from the current search query and type filter states.
 */
package com.ellanex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Implements a composable function type taking LazyItemScope, so an instance can be passed
 * directly as a lazy list item's content.
 */
internal class NoteEmptyStateItem(
    private val noteSearchQuery: MutableState<String>,
    private val noteTypeFilter: MutableState<String>,
): @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Outlined.BookmarkBorder, null, Modifier.size(32.dp), tint = ellanexAccent)
                Spacer(Modifier.height(8.dp))
                // The first message appears only when both the query and the filter are empty
                // strings. Any non-empty value in either, even whitespace, selects the no-match
                // message. Reading the states here makes the text recompose when they change.
                Text(
                    if (noteSearchQuery.value.isEmpty() && noteTypeFilter.value.isEmpty()) "لا توجد خطط أو ملاحظات بعد — اضغط على + إضافة خطة لبدء التدوين" else "لا توجد نتائج مطابقة لبحثك",
                    color = ellanexTextSecondary,
                    fontSize = 13.5.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

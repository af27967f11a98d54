/*
 * Draws a row of three profile tabs for a lazy list item, one each for posts, notes and bookings.
 * Each label shows the current size of its list. The tab whose key equals currentTab is drawn as
 * active, and a click writes that tab's key into currentTab. Because the labels read the three
 * list states and the active flag reads currentTab, the row recomposes when any of them changes.
 */
package com.ellanex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class ProfileTabsItem(
    private val posts: MutableState<List<HomeApi.UserPostItem>?>,
    private val currentTab: MutableState<String>,
    private val notes: MutableState<List<HomeApi.PersonalNoteItem>?>,
    private val bookings: MutableState<List<HomeApi.Booking>?>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The negative y offset draws the row 15dp higher so it overlaps the content above; offset
        // moves placement only, not the space the row takes in layout.
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 20.dp).offset(y = -(15.dp))
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White.copy(0.05f)).padding(4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            // A null list counts as zero, so a list not yet loaded shows (0). Each tab has weight
            // 1f, so the row's width is split into equal thirds.
            ProfileTabItem(text = "المنشورات (${posts.value?.size ?: 0})",
                isActive = currentTab.value == "posts",
                modifier = Modifier.weight(1f),
                onClick = { currentTab.value = "posts" })
            ProfileTabItem(text = "النقاط والخطط (${notes.value?.size ?: 0})",
                isActive = currentTab.value == "plans",
                modifier = Modifier.weight(1f),
                onClick = { currentTab.value = "plans" })
            // Tab keys are plain strings compared by equality, so a key that matches none of these
            // three leaves no tab active.
            ProfileTabItem(text = "الجلسات (${bookings.value?.size ?: 0})",
                isActive = currentTab.value == "sessions",
                modifier = Modifier.weight(1f),
                onClick = { currentTab.value = "sessions" })
        }
    }
}

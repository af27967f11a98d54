/*
 * Draws one centred line of grey 14 sp text as the empty-state row of a lazy notification list. It
 * picks one of two messages only by whether the captured notification list is empty, and it never
 * uses the item scope.
 */
package com.ellanex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Empty-state row of the notification list.
 */
internal class NotificationSheetEmptyItem(
    private val notifs: List<HomeApi.Notif>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Text fills the row's width with 32 dp of padding above and below and none at the sides,
        // so the message sits centred in a tall row.
        Text(
            if (notifs.isEmpty()) {
                "لا توجد إشعارات — سجل الدخول لعرض إشعارات حسابك"
            } else {
                "لا توجد إشعارات في هذا التصنيف"
            },
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 32.dp),
            color = ellanexTextSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
    }
}

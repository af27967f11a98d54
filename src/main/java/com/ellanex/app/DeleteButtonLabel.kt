/*
 * Draws the content of the final delete-confirmation button. It shows a small red spinner while
 * deleteBusy is true and a bold red label otherwise.
 */
package com.ellanex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.DeleteButtonLabel(deleteBusy: MutableState<Boolean>) {
    // Reading deleteBusy.value here makes this label recompose when deleteAccount resets the flag
    // in its finally block.
    if (deleteBusy.value) CircularProgressIndicator(
        modifier = Modifier.size(16.dp),
        color = Color(0xFFE74C3C),
        strokeWidth = 2.dp,
    )
    else Text("تأكيد الحذف النهائي", color = Color(0xFFE74C3C), fontWeight = FontWeight.Bold)
}

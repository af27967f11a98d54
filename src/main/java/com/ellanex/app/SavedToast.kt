/*
 * Shows a short toast confirming that an item was saved to the gallery.
 */
package com.ellanex.app

import android.content.Context
import android.widget.Toast

internal suspend fun showSavedToast(context: Context) {
    Toast.makeText(context, "تم الحفظ في المعرض", Toast.LENGTH_SHORT).show()
}

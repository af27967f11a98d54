/*
 * Immutable value type holding one dashboard tab's id, label and vector icon.
 */
package com.ellanex.app

import androidx.compose.ui.graphics.vector.ImageVector

data class DashboardTabItem(val id: String, val label: String, val icon: ImageVector)

package com.ellanex.app

import androidx.compose.runtime.Composable

/**
 * Composable lambda that passes its captured arguments on to [TopBarContent17].
 */
class TopBarLambda17(
    private val flags: Int,
    private val items: List<HomeApi.UserlistItem>,
    private val userlistSelectMode: Boolean,
    private val userlistSelectedIds: Boolean,
    private val userlistSelectedIds1: Boolean,
    private val userlistTitle: String,
    private val userlistTitleRtl: Boolean,
    private val userlistTitleStable: Map<String, Any?>,
    private val onBack: () -> Unit,
    private val onSettings: () -> Unit,
    private val onCreate: () -> Unit,
    private val userlistSelectedIds2: (MutableSet<String>) -> Unit,
    private val userlistSelectedIds3: (Boolean) -> Unit,
    private val userlistSelectMode1: (Boolean) -> Unit,
    private val userlistSelectMode2: (Boolean) -> Unit,
    private val content: @Composable () -> Unit,
    private val islandVisible: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Arguments go on by position, so this order must match TopBarContent17's parameters.
        // Several neighbours share a type (Booleans, (Boolean) -> Unit callbacks), so a swap would
        // still compile. changed, changed1 and changed2 go last and pass through unchanged.
        TopBarContent17(
            flags,
            items,
            userlistSelectMode,
            userlistSelectedIds,
            userlistSelectedIds1,
            userlistTitle,
            userlistTitleRtl,
            userlistTitleStable,
            onBack,
            onSettings,
            onCreate,
            userlistSelectedIds2,
            userlistSelectedIds3,
            userlistSelectMode1,
            userlistSelectMode2,
            content,
            islandVisible,
            changed,
            changed1,
            changed2
        )
    }
}

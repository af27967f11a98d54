package com.ellanex.app

import androidx.compose.runtime.Composable

/**
 * Composable lambda that passes its captured arguments on to [UserlistTopBarContent].
 */
class UserlistTopBar(
    private val flags: Int,
    private val items: List<HomeApi.UserlistItem>,
    private val userlistSelectMode: Boolean,
    private val hasSelection: Boolean,
    private val allSelected: Boolean,
    private val userlistTitle: String,
    private val userlistTitleRtl: Boolean,
    private val userlistTitleStable: Map<String, Any?>,
    private val onBack: () -> Unit,
    private val onSettings: () -> Unit,
    private val onCreate: () -> Unit,
    private val onSelectedIdsChange: (MutableSet<String>) -> Unit,
    private val onSelectAll: (Boolean) -> Unit,
    private val onDoneSelecting: (Boolean) -> Unit,
    private val onStartSelecting: (Boolean) -> Unit,
    private val content: @Composable () -> Unit,
    private val onTitleClick: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Arguments go on by position, so this order must match UserlistTopBarContent's parameters.
        // Several neighbours share a type (Booleans, (Boolean) -> Unit callbacks), so a swap would
        // still compile. changed, changed1 and changed2 go last and pass through unchanged.
        UserlistTopBarContent(
            flags,
            items,
            userlistSelectMode,
            hasSelection,
            allSelected,
            userlistTitle,
            userlistTitleRtl,
            userlistTitleStable,
            onBack,
            onSettings,
            onCreate,
            onSelectedIdsChange,
            onSelectAll,
            onDoneSelecting,
            onStartSelecting,
            content,
            onTitleClick,
            changed,
            changed1,
            changed2
        )
    }
}

/*
 * Forwards the loading flag, failure flag and specialist list states unchanged to loadTrainees,
 * suspending until it returns.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState

internal suspend fun loadTraineesItems(
    loading: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>,
    items: MutableState<List<HomeApi.SpecialistItem>>,
) {
    loadTrainees(loading, loadFailed, items)
}

package com.ellanex.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Parts that only the home screen's pieces call. Until the home screen's issue each shows its
// name, as the home screen itself does.

@Composable
fun FilterSelect(label: String, value: String, options: List<Pair<String, String>>, onSelect: (String) -> Unit) {
    Text("FilterSelect")
}

@Composable
fun FilterToggle(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Text("FilterToggle")
}

@Composable
internal fun SortOptionText(opt: SpecSort, sortState: MutableState<SpecSort>) {
    Text("SortOptionText")
}

@Composable
fun PublishRow(userPic: String, name: String, guest: Boolean, onOpenComposer: () -> Unit, onNeedLogin: () -> Unit) {
    Text("PublishRow")
}

@Composable
fun TopBarContent20(
    cfg: HomeApi.TopBarCfg?, channelTitle: String, channelSubtitle: String, channelSubtitleRtl: Boolean,
    channelSubscribedCount: Int, channelSubscribed: Boolean, canEditChannel: String?, canDeleteChannel: Boolean,
    onBack: () -> Unit, loadPinnedMsg: () -> Unit, showDeleteChannelConfirmation: (String?) -> Unit,
    onSettings: () -> Unit, refreshChannelSubscription: () -> Unit, changed: Int, changed1: Int, changed2: Int,
) {
    Text("TopBarContent20")
}

@Composable
fun TopBarContent17(
    flags: Int, items: List<HomeApi.UserlistItem>, userlistSelectMode: Boolean, userlistSelectedIds: Boolean,
    userlistSelectedIds1: Boolean, userlistTitle: String, userlistTitleRtl: Boolean, userlistTitleStable: Map<String, Any?>,
    onBack: () -> Unit, onSettings: () -> Unit, onCreate: () -> Unit, userlistSelectedIds2: (MutableSet<String>) -> Unit,
    userlistSelectedIds3: (Boolean) -> Unit, userlistSelectMode1: (Boolean) -> Unit, userlistSelectMode2: (Boolean) -> Unit,
    content: @Composable () -> Unit, islandVisible: () -> Unit, changed: Int, changed1: Int, changed2: Int,
) {
    Text("TopBarContent17")
}

internal val specCategories: List<String> get() = TODO("specCategories")

suspend fun loadMore(
    pageSize: Int, busy: MutableState<Boolean>, postsMore: MutableState<Boolean>, contentMore: MutableState<Boolean>,
    posts: MutableState<List<HomeApi.PostItem>>, contents: MutableState<List<HomeApi.ContentItem>>, failed: MutableState<Boolean>,
): Unit = TODO("loadMore")

suspend fun loadPage(
    pageSize: Int, serverFilter: HomeApi.SpecFilter, loadingPage: MutableState<Boolean>, loadFailed: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>, isTraineesTab: MutableState<Boolean>, items: MutableState<List<HomeApi.SpecialistItem>>,
    query: MutableState<String>, hasMore: MutableState<Boolean>, reset: Boolean,
): Unit = TODO("loadPage")

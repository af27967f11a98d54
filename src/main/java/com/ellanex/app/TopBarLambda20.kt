package com.ellanex.app

import androidx.compose.runtime.Composable

/**
 * Composable lambda that passes its captured arguments on to [TopBarContent20].
 */
class TopBarLambda20(
    private val cfg: HomeApi.TopBarCfg?,
    private val channelTitle: String,
    private val channelSubtitle: String,
    private val channelSubtitleRtl: Boolean,
    private val channelSubscribedCount: Int,
    private val channelSubscribed: Boolean,
    private val canEditChannel: String?,
    private val canDeleteChannel: Boolean,
    private val onBack: () -> Unit,
    private val loadPinnedMsg: () -> Unit,
    private val showDeleteChannelConfirmation: (String?) -> Unit,
    private val onSettings: () -> Unit,
    private val refreshChannelSubscription: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Arguments go on by position and must follow TopBarContent20's parameter order. Several
        // () -> Unit callbacks and Booleans sit side by side, so a swap compiles unnoticed.
        TopBarContent20(
            cfg,
            channelTitle,
            channelSubtitle,
            channelSubtitleRtl,
            channelSubscribedCount,
            channelSubscribed,
            canEditChannel,
            canDeleteChannel,
            onBack,
            loadPinnedMsg,
            showDeleteChannelConfirmation,
            onSettings,
            refreshChannelSubscription,
            changed,
            changed1,
            changed2
        )
    }
}

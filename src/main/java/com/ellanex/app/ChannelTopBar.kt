package com.ellanex.app

import androidx.compose.runtime.Composable

/**
 * Composable lambda that passes its captured arguments on to [ChannelTopBarContent].
 */
class ChannelTopBar(
    private val cfg: HomeApi.TopBarCfg?,
    private val channelTitle: String,
    private val channelSubtitle: String,
    private val channelSubtitleRtl: Boolean,
    private val channelSubscribedCount: Int,
    private val channelSubscribed: Boolean,
    private val editableChannelId: String?,
    private val canDeleteChannel: Boolean,
    private val onBack: () -> Unit,
    private val loadPinnedMsg: () -> Unit,
    private val showDeleteChannelConfirmation: (String?) -> Unit,
    private val onSettings: () -> Unit,
    private val onToggleSubscription: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Arguments go on by position and must follow ChannelTopBarContent's parameter order. Several
        // () -> Unit callbacks and Booleans sit side by side, so a swap compiles unnoticed.
        ChannelTopBarContent(
            cfg,
            channelTitle,
            channelSubtitle,
            channelSubtitleRtl,
            channelSubscribedCount,
            channelSubscribed,
            editableChannelId,
            canDeleteChannel,
            onBack,
            loadPinnedMsg,
            showDeleteChannelConfirmation,
            onSettings,
            onToggleSubscription,
            changed,
            changed1,
            changed2
        )
    }
}

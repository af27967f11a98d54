/*
 * Shows PublishRow as a lazy-list item, with the class itself serving as the item lambda. Opening
 * the composer only sets the shared showComposer flag to true. Guest status and onNeedLogin pass
 * straight through.
 */
package com.ellanex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PublishRowItem(
    private val userPic: String,
    private val name: String,
    private val guest: Boolean,
    private val onNeedLogin: () -> Unit,
    private val showComposer: MutableState<Boolean>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        PublishRow(
            userPic = this.userPic,
            name = this.name,
            guest = this.guest,
            onOpenComposer = { this.showComposer.value = true },
            onNeedLogin = this.onNeedLogin
        )
    }
}

/*
 * Writes the post's image and a fixed title into two shared states, which together describe the
 * image to zoom.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState

class ZoomImageAction(
    private val post: HomeApi.UserPostItem,
    private val zoomedImageUrl: MutableState<String?>,
    private val zoomedImageTitle: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        zoomedImageUrl.value = post.image
        zoomedImageTitle.value = "صورة المنشور"
    }
}

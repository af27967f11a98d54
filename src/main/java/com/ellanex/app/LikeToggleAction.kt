/*
 * Sends a like toggle for one post to the server and copies the server's answer into shared
 * Compose state. The call runs in a coroutine on the given scope. If togglePostLike throws, the
 * exception is swallowed and neither state changes.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LikeToggleAction(
    private val scope: CoroutineScope,
    private val post: HomeApi.UserPostItem,
    private val likedPostIds: MutableState<Set<Int>>,
    private val posts: MutableState<List<HomeApi.UserPostItem>?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                val resp = HomeApi.togglePostLike(post.id)
                // The server's liked flag decides whether the ID is added or removed, so the set
                // follows the server rather than flipping locally; adding an ID already present
                // changes nothing.
                likedPostIds.value = if (resp.liked) likedPostIds.value + post.id else likedPostIds.value - post.id
                // Only the matching post's likesCount is replaced; a null list stays null.
                posts.value = posts.value?.map { p ->
                    if (p.id == post.id) p.copy(likesCount = resp.count) else p
                }
            } catch (_: Exception) {}
        }
    }
}

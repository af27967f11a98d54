package com.ellanex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Sends the trimmed comment text and, on success, clears the input and reloads the post's comments.
internal class SubmitPostCommentAction(
    private val postId: Int,
    private val sending: MutableState<Boolean>,
    private val text: MutableState<String>,
    private val comments: MutableState<List<HomeApi.PostComment>>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * On failure only the sending flag is reset, so the typed text stays for another try.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        sending.value = true
        val ok = HomeApi.addPostComment(postId, text.value.trim())
        if (!ok) {
            sending.value = false
            return
        }
        text.value = ""
        comments.value = HomeApi.postComments(postId)
        // Sending stays true until the reloaded comments are in place.
        sending.value = false
    }
}

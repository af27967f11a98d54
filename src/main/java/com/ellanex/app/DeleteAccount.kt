/*
 * Sends the account-deletion request and writes the outcome into Compose state owned by the
 * caller's UI. On success it clears cookies and signs out through onLoggedOut. On any failure it
 * closes the confirm dialog and shows the server's or exception's message as an error.
 */
package com.ellanex.app

import androidx.compose.runtime.MutableState

internal suspend fun deleteAccount(
    showDeleteConfirm: MutableState<Boolean>,
    msg: MutableState<String?>,
    msgOk: MutableState<Boolean>,
    deleteBusy: MutableState<Boolean>,
    onLoggedOut: () -> Unit,
) {
    try {
        val (ok, resMsg) = HomeApi.deleteAccount()
        if (ok) {
            HomeApi.clearCookies()
            showDeleteConfirm.value = false
            onLoggedOut()
        } else {
            msg.value = resMsg
            msgOk.value = false
            showDeleteConfirm.value = false
        }
    } catch (e: Exception) {
        msg.value = e.message ?: "فشل حذف الحساب"
        msgOk.value = false
        showDeleteConfirm.value = false
    } finally {
        // This function only clears deleteBusy and never sets it, so the caller sets it before
        // calling; finally resets it on every path.
        deleteBusy.value = false
    }
}

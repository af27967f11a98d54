/*
 * Logs out, clears cookies, then calls onLoggedOut; exceptions reach the caller.
 */
package com.ellanex.app

internal suspend fun logoutAndNotify(onLoggedOut: () -> Unit) {
    HomeApi.logout()
    HomeApi.clearCookies()
    onLoggedOut()
}

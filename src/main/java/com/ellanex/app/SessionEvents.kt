/*
 * Holds an observable session-expired flag that is raised only after a logged-in user was seen,
 * and is cleared by consume().
 */
package com.ellanex.app

import androidx.compose.runtime.mutableStateOf

object SessionEvents {
    private val _expired = mutableStateOf(false)
    val expired: Boolean get() = _expired.value
    @Volatile var sawLoggedInUser: Boolean = false
        private set

    fun markLoggedIn() { sawLoggedInUser = true }
    fun notifyExpired() {
        if (sawLoggedInUser) {
            _expired.value = true
        }
    }
    fun consume() { _expired.value = false }
}

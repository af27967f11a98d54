/*
 * Calls HomeApi.logout and then onNeedLogin, which is skipped if logout throws.
 */
package com.ellanex.app

import kotlinx.coroutines.CoroutineScope

class SpecialistProfileScreenLogout(
    private val onNeedLogin: () -> Unit
) : suspend (CoroutineScope) -> Unit  {
  override suspend fun invoke(scope: CoroutineScope) {
    HomeApi.logout()
        onNeedLogin()
  }
}

/*
 * Passes repeated router data-fetch timeouts to the view model, along with the API connection and
 * session captured when the action was built.
 */
package com.example.ui

import com.example.data.local.RouterSession
import com.example.mikrotik.RouterOsApi
import kotlinx.coroutines.CoroutineScope

class FetchRouterDataTimeoutAction(
    private val model: KawarViewModel,
    private val api: RouterOsApi,
    private val session: RouterSession,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        model.onRepeatedTimeouts(api, session)
    }
}

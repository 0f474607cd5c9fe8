/*
 * Starts a full router data fetch on the view model when invoked.
 */
package com.example.ui

import kotlinx.coroutines.CoroutineScope

class RefreshRouterDataAction(
    private val model: KawarViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        model.fetchRouterData()
    }
}

/*
 * Replaces the view model's pending-job count with the local store's count for the engine's scope.
 */
package com.example.ui

import com.example.mikrotik.RouterDataEngine
import kotlinx.coroutines.CoroutineScope

class PendingJobsCountAction(
    private val model: KawarViewModel,
    private val engine: RouterDataEngine,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        model._pendingJobs.value = model.localRouterStore.pendingCount(engine.scope)
    }
}

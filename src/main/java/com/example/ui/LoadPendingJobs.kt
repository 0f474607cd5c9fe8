/*
 * Reads the unfinished jobs stored locally under the given engine's scope.
 */
package com.example.ui

import com.example.data.RouterJob
import com.example.mikrotik.RouterDataEngine

internal fun KawarViewModel.loadPendingJobs(engine: RouterDataEngine): List<RouterJob> = localRouterStore.jobs(engine.scope, unfinished = true)

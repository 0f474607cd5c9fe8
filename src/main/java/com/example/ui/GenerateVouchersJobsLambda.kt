/*
 * Queues one persisted batch of RouterOS "/ip/hotspot/user/add" jobs for freshly generated
 * vouchers and returns the jobs the local router store created. Every payload is built from the
 * same profile, normalized time, data limit and comment.
 */
package com.example.ui

import com.example.data.RouterJob
import com.example.mikhmon.MikhmonCodeGenerator
import com.example.mikrotik.RouterDataEngine
import kotlinx.coroutines.CoroutineScope

class GenerateVouchersJobsLambda(
    private val model: KawarViewModel,
    private val engine: RouterDataEngine,
    private val persistentBatch: String,
    private val fresh: List<MikhmonCodeGenerator.GeneratedVoucher>,
    private val profile: String,
    private val normalizedTime: String,
    private val dataLimit: String,
    private val comment: String
) {
    /**
     * The batch is keyed by persistentBatch and queued under the engine's scope. The returned list
     * is exactly what enqueueBatch produced.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<RouterJob> =
        model.localRouterStore.enqueueBatch(
            engine.scope,
            persistentBatch,
            "/ip/hotspot/user/add",
            buildPayloads(profile, normalizedTime, dataLimit, comment, fresh)
        )
}

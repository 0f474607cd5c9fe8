/*
 * Queues a voucher batch as persisted router jobs. Each generated voucher becomes one hotspot
 * user-add payload, stored under the batch key in the local router store for the engine's scope.
 */
package com.example.ui

import com.example.data.RouterJob
import com.example.mikhmon.MikhmonCodeGenerator
import com.example.mikrotik.RouterDataEngine
import com.example.mikrotik.RouterOsTime
import kotlinx.coroutines.CoroutineScope

class EnqueueVoucherBatchAction(
    private val model: KawarViewModel,
    private val engine: RouterDataEngine,
    private val persistentBatch: String,
    private val vouchers: List<MikhmonCodeGenerator.GeneratedVoucher>,
    private val profile: String,
    private val normalizedTime: String,
    private val dataLimit: String,
    private val comment: String,
) {
    /**
     * Payloads keep the order of the vouchers list, so three vouchers give three add payloads; the
     * result is the job list that enqueueBatch returns for that batch key.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<RouterJob> =
        model.localRouterStore.enqueueBatch(
            engine.scope,
            persistentBatch,
            "/ip/hotspot/user/add",
            buildPayloads(profile, normalizedTime, dataLimit, comment, vouchers),
        )
}

/** One hotspot user add per voucher, all with the batch's profile, limits and comment. */
internal fun buildPayloads(profile: String, normalizedTime: String, dataLimit: String, comment: String, vouchers: List<MikhmonCodeGenerator.GeneratedVoucher>): List<Map<String, String>> =
    vouchers.map { RouterOsTime.userPayload(it.username, it.password, profile, normalizedTime, dataLimit, comment) }

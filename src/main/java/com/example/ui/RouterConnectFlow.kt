package com.example.ui

import com.example.data.local.RouterSession
import com.example.mikrotik.RouterOsApi

/**
 * The post-connection steps, run in order.
 */
internal class RouterConnectFlow(
    private val model: KawarViewModel,
    private val api: RouterOsApi,
    private val session: RouterSession,
) {

    /** Run the post-connection steps in order. */
    suspend fun run() {
        // 1. Prove the data is live.
        model.proveLiveData(api, session)
        // 2. Fetch the router data with default options.
        model.fetchRouterData()
        // 3. Check the router's fingerprint.
        model.checkFingerprint(api, session)
        // 4. Backup if one is due.
        model.autoBackupIfDue()
    }
}

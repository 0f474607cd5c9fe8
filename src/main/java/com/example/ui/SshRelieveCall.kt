package com.example.ui

import com.example.data.local.RouterSession
import com.example.mikrotik.RouterOsApi

/**
 * A call boundary for SSH relief.
 */
internal class SshRelieveCall(
    private val model: KawarViewModel,
    private val api: RouterOsApi,
    private val session: RouterSession,
) {

    /** Returns the count reported by the SSH relief. */
    suspend fun run(): Int = model.relieveBySsh(api, session)
}

package com.example.ui

import com.example.data.local.RouterSession
import com.example.mikrotik.ReadDiagnosis
import com.example.mikrotik.RouterOsApi

import kotlin.Pair

/**
 * What is keeping this router's CPU up, read over SSH.
 */
internal class CpuConsumersProbe(
    private val api: RouterOsApi,
    private val session: RouterSession,
) {

    /** Top CPU consumers, or null when the read fails. */
    suspend fun run(): List<Pair<String, Double>>? =
        ReadDiagnosis.cpuConsumers(api.cleanedHost, session.userhost, session.passwordPlain).getOrNull()
}

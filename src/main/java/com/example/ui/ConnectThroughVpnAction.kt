/*
 * Connects to a known router through a tunnel address. Only IPs matching 10.76.x.x or 10.78.x.x go
 * on. A name with no saved session only sets a hint, and a live connection to the same name is
 * left alone.
 */
package com.example.ui

import kotlinx.coroutines.flow.first

internal class ConnectThroughVpnAction(private val routerIp: String, private val model: KawarViewModel, private val routerName: String) {
    suspend fun run() {
        // Only addresses from the tunnel ranges are handled here.
        if (!routerIp.matches(Regex("10\\.7[68]\\.\\d{1,3}\\.\\d{1,3}"))) return
            val existing = model.sessionRepository.allSessions.first().firstOrNull { it.name == routerName }
            if (existing == null) {
                model._operationMessage.value = "Tunnel établi. Ajoutez ce routeur (Menu → Routeurs) avec son identifiant MikroTik pour le gérer."
                return
            }
            val connected = model._activeSession.value
            if (connected?.name == routerName && model._connectionState.value is ConnectionState.Live && model.activeApi != null) return
            // Connects with the saved session's fields except host, port 8728 and SSL off.
            model.connectToRouter(existing.copy(
                iphost = routerIp, apiPort = "8728", ssl = false
            ))
        }
}

/*
 * Validates a hotspot name and saves it, trimmed, on the active router session in the repository
 * and in memory; success or any failure ends up as the operation message.
 */
package com.example.ui

import com.example.data.NetworkSafety

internal suspend fun KawarViewModel.persistTicketHotspotName(value: String) {
    try {
        // Length and newlines are checked before trimming, so surrounding spaces count toward the
        // 80-character limit.
        require(value.isNotBlank() && value.length <= 80 && !value.contains('\n')) { "Nom Hotspot invalide." }
        val session = _activeSession.value ?: error("Sélectionnez un routeur.")
        val updated = session.copy(hotspotname = value.trim())
        sessionRepository.insertSession(updated)
        _activeSession.value = updated
        _operationMessage.value = "Nom Hotspot enregistré sur ce téléphone pour ce routeur."
    } catch (e: Exception) {
        _operationMessage.value = NetworkSafety.message(e)
    }
}

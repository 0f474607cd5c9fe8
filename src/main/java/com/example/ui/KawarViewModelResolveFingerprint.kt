package com.example.ui

import com.example.data.CentralRepository

/**
 * Any unrecognised choice falls to the default branch and stores the fingerprint for the alerted
 * session.
 */
internal suspend fun KawarViewModel.resolveFingerprint(choice: String, alert: KawarViewModel.FingerprintAlert) {
    when (choice) {
        "merge" -> {
            // On garde le profil enregistré sous « other » en y reportant l'adresse, les
            // identifiants, le port et le SSL du profil « session », puis on retire ce dernier.
            val stale = allSessions.value.firstOrNull { it.name == alert.session }
            val keep = allSessions.value.firstOrNull { it.name == alert.other }
            // If either profile is missing, nothing changes and no fingerprint is stored.
            if (stale == null || keep == null) return
            val merged = keep.copy(
                iphost = stale.iphost, userhost = stale.userhost, passwdhost = stale.passwdhost,
                apiPort = stale.apiPort, ssl = stale.ssl
            )
            // Saved before the duplicate is deleted, so a failure in between leaves both profiles
            // rather than neither.
            sessionRepository.insertSession(merged)
            // Retirer le doublon aussi côté cloud ; un échec est ignoré.
            runCatching { if (CentralRepository.enabled) central.removeRouter(stale.name) }
            sessionRepository.deleteSession(stale)
            fingerprints.remove(stale.name)
            // A null fp leaves the kept profile's stored fingerprint as it was.
            alert.fp?.let { fingerprints[keep.name] = it }
            _activeSession.value = merged
            _operationMessage.value = "Doublon retiré : ce MikroTik reste enregistré sous « ${keep.name} »."
        }
        "disconnect" -> {
            // On coupe la session sans mémoriser d'empreinte.
            disconnectRouter()
            _operationMessage.value = "Déconnecté. Vérifiez l'adresse du routeur « ${alert.session} »."
        }
        "replace" -> {
            // Same write as the default branch; only the confirmation message differs.
            alert.fp?.let { fingerprints[alert.session] = it }
            _operationMessage.value = "« ${alert.session} » est maintenant associé à ce MikroTik (${alert.seen})."
        }
        else -> { // Par défaut : mémoriser l'empreinte pour cette session
            alert.fp?.let { fingerprints[alert.session] = it }
        }
    }
}

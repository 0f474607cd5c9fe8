package com.example.ui

import com.example.data.CentralRepository
import com.example.data.PanelAccount
import com.example.data.local.RouterSession
import com.example.mikrotik.RouterOsApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

class KawarViewModel {

    suspend fun removeUsers(
        account: PanelAccount,
        session: RouterSession,
        users: List<Map<String, String>>,
        api: RouterOsApi
    ) {
        try {
            check(account.role != "viewer") { "Suppression non autorisée." }
            // Operators may delete only when the option allows it; viewers never can.
            check(account.role != "operator" || _options.value.operatorCanDelete) { "Suppression non autorisée." }
            if (CentralRepository.enabled) central.quickAuthorize("routerAccess", session.name)

            val removedIds = linkedSetOf<String>()
            var removed = 0
            // Batches of 100 ids, so 250 users take three remove calls.
            users.chunked(100).forEach { chunk ->
                if (activeApi !== api) throw IllegalStateException("Le routeur a changé ; suppression interrompue.")
                // A user map without ".id" throws here, and the outer catch reports it.
                val numbers = chunk.map { it.getValue(".id") }
                val result = api.executeCommand("/ip/hotspot/user/remove", mapOf("numbers" to numbers.joinToString(",")))
                if (result.isSuccess) {
                    removed += numbers.size
                    removedIds += numbers
                } else {
                    // Batch removal failed: retry each id on its own to find out which ones succeed.
                    numbers.forEach { id ->
                        if (api.executeCommand("/ip/hotspot/user/remove", mapOf("numbers" to id)).isSuccess) {
                            removed++
                            removedIds += id
                        }
                    }
                }
                // The visible list shrinks after every batch, so users already removed disappear
                // even if a later batch aborts.
                _hotspotUsers.update { previous -> previous.filterNot { it[".id"] in removedIds } }
            }

            dataEngine?.runCatching {
                store.deleteRows(scope, "users", removedIds)
            }

            // Best-effort cleanup of schedulers named after the removed accounts.
            runCatching {
                val userNames = users.mapNotNull { it["name"] }.toSet()
                val schedulerIds = api.executeCommand("/system/scheduler/print", mapOf(".proplist" to ".id,name"))
                    .getOrThrow()
                    .filter { it["name"] in userNames }
                    .mapNotNull { it[".id"] }
                schedulerIds.chunked(100).forEach { chunk ->
                    api.executeCommand("/system/scheduler/remove", mapOf("numbers" to chunk.joinToString(",")))
                }
            }

            dataEngine?.invalidate()
            _operationMessage.value = if (removed == users.size) "✓ $removed compte(s) supprimé(s)." else "$removed compte(s) supprimé(s) sur ${users.size} ; les autres n'existaient plus ou ont été refusés."
        } catch (error: Exception) {
            // Cancellation is rethrown so the coroutine really stops instead of reporting it as a
            // failed removal.
            if (error is CancellationException) throw error
            _operationMessage.value = "Suppression interrompue : ${error.message}"
        } finally {
            // This refresh runs on success and failure, but only while the same router is active.
            if (activeApi === api) fetchRouterData(true)
        }
    }
}

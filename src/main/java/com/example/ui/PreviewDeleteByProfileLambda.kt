/*
 * Builds the list of hotspot users that a delete by profile would remove. It streams every hotspot
 * user from the router and keeps only those in the chosen profile. When onlyFinished is set, the
 * list is narrowed further by each user's validity state. The list, or a readable error, is stored
 * in _profileDelete only if that preview still targets the same profile.
 */
package com.example.ui

import com.example.data.NetworkSafety
import com.example.mikrotik.RouterOsApi
import com.example.ui.screens.UserPresentation
import com.example.ui.screens.UserState
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

/**
 * Prepara la vista previa de [KawarViewModel.previewDeleteByProfile].
 * Con [onlyFinished] solo se listan los usuarios agotados, vencidos o
 * deshabilitados; si no, todos los del perfil.
 */
internal fun previewDeleteByProfileLambda(
    api: RouterOsApi,
    model: KawarViewModel,
    onlyFinished: Boolean,
    profile: String
): suspend CoroutineScope.() -> Unit = {
    try {
        val rows = ArrayList<Map<String, String>>()
        // Rows are filtered batch by batch, so users of other profiles are never kept. getOrThrow
        // sends a stream failure to the catch below.
        api.streamRows(
            "/ip/hotspot/user/print",
            mapOf(".proplist" to ".id,name,profile,uptime,limit-uptime,limit-bytes-total,bytes-in,bytes-out,comment,disabled")
        ) { batch: List<Map<String, String>> ->
            rows.addAll(batch.filter { it["profile"] == profile })
        }.getOrThrow()
        // Validity is judged against the router's clock value, not the device's clock.
        val clock = model._routerClock.value
        val users = if (!onlyFinished) {
            rows
        } else {
            rows.filter {
                setOf(UserState.EXHAUSTED, UserState.EXPIRED, UserState.DISABLED)
                    .contains(UserPresentation.validity(it, clock).state)
            }
        }
        // Solo se publica si el usuario sigue viendo el mismo perfil.
        if (model._profileDelete.value?.profile == profile) {
            model._profileDelete.value = KawarViewModel.ProfileDeletePreview(profile, onlyFinished, false, users)
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so that a cancelled preview never publishes an error.
        if (e is CancellationException) throw e
        if (model._profileDelete.value?.profile == profile) {
            model._profileDelete.value = KawarViewModel.ProfileDeletePreview(
                profile, onlyFinished, false, error = NetworkSafety.message(e)
            )
        }
    }
}

/*
 * Runs a router command only while the given API is still the active one and the family still owns
 * the point; otherwise it throws, and command failures are rethrown through getOrThrow.
 */
package com.example.ui

import com.example.mikrotik.RouterOsApi

internal suspend fun KawarViewModel.runFamilyCommandChecked(
    api: RouterOsApi,
    family: String,
    command: String,
    params: Map<String, String>
) {
    if (activeApi !== api || pointOwner() != family) {
        throw IllegalStateException("La session a changé.")
    }
    routerCommand(api, command, params).getOrThrow()
}

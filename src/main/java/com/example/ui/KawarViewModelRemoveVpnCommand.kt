/*
 * Runs a router command, but refuses if the active session has changed.
 */
package com.example.ui

import com.example.mikrotik.RouterOsApi

internal suspend fun KawarViewModel.removeVpnCommand(expected: RouterOsApi, routerCmd: String, probe: Map<String, String>) {
    if (activeApi !== expected) error("La session a changé.")
    // getOrThrow rethrows the exception from a failed Result to the caller.
    routerCommand(expected, routerCmd, probe).getOrThrow()
}

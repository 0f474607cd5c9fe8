/*
 * Runs one router command on the captured API connection on behalf of the owner.
 */
package com.example.ui

import com.example.mikrotik.RouterOsApi

class DeployVpnOutputAction(
    private val model: KawarViewModel,
    private val api: RouterOsApi,
    private val owner: String,
) {
    suspend operator fun invoke(path: String, params: Map<String, String>) {
        // Checks that the captured api is the same instance as the view model's active one and
        // that the owner still matches; otherwise it throws before any command runs.
        check(model.activeApi === api && model.pointOwner() == owner) { "La session a changé." }
        model.routerCommand(api, path, params).getOrThrow()
    }
}

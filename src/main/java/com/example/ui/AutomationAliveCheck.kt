package com.example.ui

import com.example.mikrotik.RouterOsApi

internal class AutomationAliveCheck(
    private val model: KawarViewModel,
    private val api: RouterOsApi,
    private val owner: String
) : () -> Unit {
    /**
     * Each call checks whether this owner's automation is still alive.
     */
    override fun invoke() = alive(model, api, owner)
}

/** An automation stops between its writes once the router or the account it started on has changed. */
internal fun alive(model: KawarViewModel, api: RouterOsApi, owner: String) {
    check(model.activeApi === api && model.pointOwner() == owner) { "La session a changé." }
}

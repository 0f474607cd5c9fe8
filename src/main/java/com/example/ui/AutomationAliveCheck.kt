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

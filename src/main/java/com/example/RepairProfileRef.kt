package com.example

import com.example.ui.KawarViewModel

/**
 * Passes the given string map unchanged to receiver.repairProfile on the bound receiver; the map is
 * passed by reference to the view model.
 */
internal class RepairProfileRef(private val receiver: KawarViewModel) : Function1<Map<String, String>, kotlin.Unit> {
    override fun invoke(p1: Map<String, String>) {
        receiver.repairProfile(p1)
    }
}

/*
 * Wraps the view model as a callback taking a list of string maps, which invoke passes unchanged
 * to removeUsers.
 */
package com.example

import com.example.ui.KawarViewModel

internal class RemoveUsersRef(private val receiver: KawarViewModel) : Function1<List<Map<String, String>>, kotlin.Unit> {
    override fun invoke(p1: List<Map<String, String>>) {
        receiver.removeUsers(p1)
    }
}

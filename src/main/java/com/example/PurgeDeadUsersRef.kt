/*
 * Wraps the view model as a two-argument callback; invoke forwards the list of string maps and the
 * string, in order, to purgeDeadUsers.
 */
package com.example

import com.example.ui.KawarViewModel

internal class PurgeDeadUsersRef(private val receiver: KawarViewModel) : Function2<List<Map<String, String>>, String, kotlin.Unit> {
    override fun invoke(p1: List<Map<String, String>>, p2: String) {
        receiver.purgeDeadUsers(p1, p2)
    }
}

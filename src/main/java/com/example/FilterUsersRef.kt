/*
 * Wraps the view model as a three-argument callback; invoke forwards both strings and the nullable
 * Boolean, null included, in order to filterUsers.
 */
package com.example

import com.example.ui.KawarViewModel

internal class FilterUsersRef(private val receiver: KawarViewModel) : Function3<String, String, Boolean?, kotlin.Unit> {
    override fun invoke(p1: String, p2: String, p3: Boolean?) {
        receiver.filterUsers(p1, p2, p3)
    }
}

/*
 * Wraps the view model as an Int callback; invoke passes that Int unchanged to changeUsersPage.
 */
package com.example

import com.example.ui.KawarViewModel

internal class ChangeUsersPageRef(private val receiver: KawarViewModel) : Function1<Int, kotlin.Unit> {
    override fun invoke(p1: Int) {
        receiver.changeUsersPage(p1)
    }
}

package com.example

import com.example.ui.KawarNavDestination
import com.example.ui.KawarViewModel

/**
 * Reference to navigateTo, bound to one view model.
 */
private class NavigateToRef(private val receiver: KawarViewModel) : Function1<KawarNavDestination, Unit> {
    /**
     * Forwards the destination to the bound view model.
     */
    override fun invoke(destination: KawarNavDestination) {
        receiver.navigateTo(destination)
    }
}

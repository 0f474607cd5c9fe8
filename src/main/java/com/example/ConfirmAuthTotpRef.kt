/*
 * Wraps the view model as a string callback; invoke hands the string unchanged to confirmAuthTotp.
 */
package com.example

import com.example.ui.KawarViewModel

internal class ConfirmAuthTotpRef(private val receiver: KawarViewModel) : Function1<String, kotlin.Unit> {
    override fun invoke(p1: String) {
        receiver.confirmAuthTotp(p1)
    }
}

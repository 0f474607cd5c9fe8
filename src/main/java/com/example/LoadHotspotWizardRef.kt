/*
 * Adapts one view model's loadHotspotWizard into a plain no-argument function value.
 */
package com.example

import com.example.ui.KawarViewModel

/**
 * Zero-arity bound reference to loadHotspotWizard.
 */
internal class LoadHotspotWizardRef(private val receiver: KawarViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.loadHotspotWizard()
    }
}

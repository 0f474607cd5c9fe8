/*
 * Hands a feature name and action to withFeature unchanged; invoke never calls the action
 * directly.
 */
package com.example

import com.example.ui.KawarViewModel

internal class WithFeatureRef(private val receiver: KawarViewModel) : Function2<String, () -> Unit, Unit> {
    override fun invoke(feature: String, action: () -> Unit) {
        receiver.withFeature(feature, action)
    }
}

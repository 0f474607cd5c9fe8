/*
 * Forwards a feature name and action to withFeature; this wrapper never runs the action itself.
 */
package com.example

import com.example.ui.KawarViewModel

internal class WithFeatureNestedRef(private val receiver: KawarViewModel) : Function2<String, () -> Unit, Unit> {
    override fun invoke(feature: String, action: () -> Unit) {
        receiver.withFeature(feature, action)
    }
}

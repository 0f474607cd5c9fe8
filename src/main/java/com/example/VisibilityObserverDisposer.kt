/*
 * DisposableEffect result that removes the observer from the owner's lifecycle, so the observer
 * stops receiving events once the effect is disposed.
 */
package com.example

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class VisibilityObserverDisposer(
    private val visibilityOwner: LifecycleOwner,
    private val obs: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        visibilityOwner.lifecycle.removeObserver(obs)
    }
}

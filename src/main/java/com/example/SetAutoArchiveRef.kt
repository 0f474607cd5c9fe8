package com.example

import com.example.ui.KawarViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor uses Z, a primitive boolean, so Boolean is unboxed when forwarded.
 */
private class SetAutoArchiveRef(viewModel: KawarViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    KawarViewModel::class.java,
    "setAutoArchive",
    "setAutoArchive(Z)V",
    0
), Function1<Boolean, Unit> {
    /**
     * Passes the flag unchanged to setAutoArchive.
     */
    override fun invoke(enabled: Boolean) {
        (receiver as KawarViewModel).setAutoArchive(enabled)
    }
}

package com.example

import com.example.ui.KawarViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The limit is nullable, so the descriptor uses boxed java.lang.Integer rather than primitive I.
 */
private class CreateVpnShareRef(viewModel: KawarViewModel) : FunctionReferenceImpl(
    3,
    viewModel,
    KawarViewModel::class.java,
    "createVpnShare",
    "createVpnShare(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Integer;)V",
    0
), Function3<String, String, Int?, Unit> {
    /**
     * A null limit reaches createVpnShare unchanged; this wrapper applies no default.
     */
    override fun invoke(name: String, code: String, limit: Int?) {
        (receiver as KawarViewModel).createVpnShare(name, code, limit)
    }
}

package com.example

import com.example.data.SalesPoint
import com.example.ui.KawarViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Reference to saveSalesPoint; the descriptor names com/example/data/SalesPoint, so moving that
 * class breaks this string.
 */
private class SaveSalesPointRef(viewModel: KawarViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    KawarViewModel::class.java,
    "saveSalesPoint",
    "saveSalesPoint(Lcom/example/data/SalesPoint;)V",
    0
), Function1<SalesPoint, Unit> {
    /**
     * The sales point object is forwarded as given, with no validation at this layer.
     */
    override fun invoke(salesPoint: SalesPoint) {
        (receiver as KawarViewModel).saveSalesPoint(salesPoint)
    }
}

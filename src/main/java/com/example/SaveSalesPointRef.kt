package com.example

import com.example.data.SalesPoint
import com.example.ui.KawarViewModel

/**
 * Reference to saveSalesPoint; the sales point object is forwarded as given, with no validation at
 * this layer.
 */
internal class SaveSalesPointRef(private val receiver: KawarViewModel) : Function1<SalesPoint, Unit> {
    override fun invoke(p1: SalesPoint) {
        receiver.saveSalesPoint(p1)
    }
}

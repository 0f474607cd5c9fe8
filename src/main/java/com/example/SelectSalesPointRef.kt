/*
 * Wraps the view model as a nullable-string callback; invoke passes the value, null included, to
 * selectSalesPoint.
 */
package com.example

import com.example.ui.KawarViewModel

internal class SelectSalesPointRef(private val receiver: KawarViewModel) : Function1<String?, kotlin.Unit> {
    override fun invoke(p1: String?) {
        receiver.selectSalesPoint(p1)
    }
}

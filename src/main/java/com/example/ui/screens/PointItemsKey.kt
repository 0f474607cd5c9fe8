/*
 * Turns a per-point key function into an index lookup over the sales points.
 */
package com.example.ui.screens

import com.example.data.SalesPoint

class PointItemsKey(
    private val key: (SalesPoint) -> Any?,
    private val items: List<SalesPoint>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}

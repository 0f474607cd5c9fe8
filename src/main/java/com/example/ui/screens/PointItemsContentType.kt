/*
 * Turns a per-point content-type function into an index lookup over the sales points.
 */
package com.example.ui.screens

import com.example.data.SalesPoint

class PointItemsContentType(
    private val contentType: (SalesPoint) -> Any?,
    private val items: List<SalesPoint>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

/*
 * Turns a per-pair content-type function into an index lookup over the period items.
 */
package com.example.ui.screens

class PeriodItemsContentType(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

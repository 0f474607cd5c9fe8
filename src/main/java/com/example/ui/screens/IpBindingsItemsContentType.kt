/*
 * Turns a per-item contentType function into a per-index one by reading items[i] first.
 */
package com.example.ui.screens

internal class IpBindingsItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}

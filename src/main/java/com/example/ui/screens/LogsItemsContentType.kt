/*
 * Maps an index to the content type of items[i] using the given per-item function.
 */
package com.example.ui.screens

private class LogsItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}

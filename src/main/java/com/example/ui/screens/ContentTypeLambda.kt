/*
 * Looks up an item by list index and returns its content type.
 */
package com.example.ui.screens

private class ContentTypeLambda(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

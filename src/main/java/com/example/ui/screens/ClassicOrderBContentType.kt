/*
 * Gives each lazy-list position a content type by applying the supplied function to the item at
 * that index.
 */
package com.example.ui.screens

class ClassicOrderBContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

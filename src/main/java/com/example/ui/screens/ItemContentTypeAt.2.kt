/*
 * Maps a list index to the content type computed for the item at it.
 */
package com.example.ui.screens

class ItemContentTypeAtB(
    private val contentType: (Map<String, String>) -> Any?,
    private val items: List<Map<String, String>>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}

/*
 * Maps a list index to a content type by applying the function to that list item.
 */
package com.example.ui.screens

internal class UpdatesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

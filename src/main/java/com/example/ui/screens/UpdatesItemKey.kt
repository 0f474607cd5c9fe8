/*
 * Maps a list index to a key by passing that list item to the key function.
 */
package com.example.ui.screens

internal class UpdatesItemKey(
    private val key: (Any?) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

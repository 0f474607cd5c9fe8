/*
 * Maps a list index to the key computed from that item; the index must lie within items.
 */
package com.example.ui.screens

private class ItemKeySelector(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Maps a list index to the key computed for the item at it.
 */
package com.example.ui.screens

class ItemKeyAtB(
    private val key: (Map<String, String>) -> Any,
    private val items: List<Map<String, String>>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = key(items[p1])
}

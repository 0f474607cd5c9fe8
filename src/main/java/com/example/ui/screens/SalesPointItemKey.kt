/*
 * Turns a list index into a lazy-list key computed from that item.
 */
package com.example.ui.screens

class SalesPointItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}

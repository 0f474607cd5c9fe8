/*
 * Turns a per-item key function into a per-index one by reading items[i] first.
 */
package com.example.ui.screens

internal class IpBindingsItemsKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}

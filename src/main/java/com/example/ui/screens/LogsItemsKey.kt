/*
 * Maps an index to the key of items[i] using the given per-item key function.
 */
package com.example.ui.screens

private class LogsItemsKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}

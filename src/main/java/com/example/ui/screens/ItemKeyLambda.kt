/*
 * Looks up an item by list index and returns its key.
 */
package com.example.ui.screens

private class ItemKeyLambda(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

/*
 * Returns key(items[index]) so a lazy list gets a key for each index.
 */
package com.example.ui.screens

class UsersScreenItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any { 
        return key(items[index])
    }
}

/*
 * Returns key(items[index]), so each lazy-list index gets its key.
 */
package com.example.ui.screens

class UsersScreenSecondItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any { 
        return key(items[index])
    }
}

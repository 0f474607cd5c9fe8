/*
 * Applies contentType to items[index], so a lazy list gets each index's content type.
 */
package com.example.ui.screens

class UsersScreenSecondItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? { 
        return contentType(items[index])
    }
}

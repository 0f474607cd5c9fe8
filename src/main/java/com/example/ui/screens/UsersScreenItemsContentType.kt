/*
 * Returns contentType applied to items[index], giving a lazy list each index's content type.
 */
package com.example.ui.screens

class UsersScreenItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? { 
        return contentType(items[index])
    }
}

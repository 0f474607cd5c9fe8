/*
 * Maps a list index to its item, then to that item's content type.
 */
package com.example.ui.screens

internal class HostsListContentTypeLambda(private val contentType: Function1<Map<String, String>?, Any?>, private val items: List<Map<String, String>>) : Function1<Int, Any?> {
    override fun invoke(any: Int): Any? {
        return contentType(items[any])
    }
}

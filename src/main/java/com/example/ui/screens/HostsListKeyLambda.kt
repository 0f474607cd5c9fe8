/*
 * Maps a list index to its item, then applies the key function to it.
 */
package com.example.ui.screens

internal class HostsListKeyLambda(private val key: Function1<Map<String, String>?, Any?>, private val items: List<Map<String, String>>) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? {
        return key(items[it])
    }
}

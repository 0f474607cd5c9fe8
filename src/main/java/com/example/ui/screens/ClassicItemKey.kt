/*
 * Maps a list index to the key computed for that item.
 */
package com.example.ui.screens

internal class ClassicItemKey(private val key: (Any?) -> Any?, private val items: List<*>) :
  Function1<Int, Any?> {
  override fun invoke(p1: Int): Any? = key(items[p1])
}

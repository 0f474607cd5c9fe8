/*
 * Maps a list index to the content type of that item.
 */
package com.example.ui.screens

internal class ItemContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<*>,
) : Function1<Int, Any?> {
  override fun invoke(p1: Int): Any? = contentType(items[p1])
}

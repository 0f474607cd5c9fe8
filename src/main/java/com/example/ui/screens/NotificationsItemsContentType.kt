/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.example.ui.screens

private class NotificationsItemsContentType(
        private val contentType: (Any?) -> Any?,
        private val items: List<Any?>,
    ) : (Int) -> Any? {
        override operator fun invoke(index: Int): Any? = contentType(items[index])
    }

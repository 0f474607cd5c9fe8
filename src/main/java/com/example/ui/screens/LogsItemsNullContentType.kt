/*
 * A content-type function that returns null for every item, whatever its value.
 */
package com.example.ui.screens

private object LogsItemsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}

/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.example.ui.screens

private object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

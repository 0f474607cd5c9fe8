/*
 * A shared function that ignores its argument and always returns null.
 */
package com.example.ui.screens

private data object DefaultContentType : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}

/*
 * Content-type function that returns null for every item it receives.
 */
package com.example.ui.screens

private object NullContentTypeC : (Any?) -> Nothing? {
    override fun invoke(itemContent: Any?): Nothing? = null
}

/*
 * Gives every item a null content type, whatever it holds.
 */
package com.example.ui.screens

internal object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? =
        null
}

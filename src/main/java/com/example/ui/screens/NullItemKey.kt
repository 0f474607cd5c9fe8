/*
 * A one-argument function that ignores its input and always returns null.
 */
package com.example.ui.screens

object NullItemKey : Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? {
        return null
    }
}

/*
 * Default content-type function that returns null for any binding item.
 */
package com.example.ui.screens

internal object IpBindingsListDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

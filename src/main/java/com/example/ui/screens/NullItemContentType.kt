/*
 * Function object that returns null for every argument it receives.
 */
package com.example.ui.screens

private object NullItemContentType : (Any?) -> Nothing? {

    override fun invoke(value: Any?): Nothing? {
        return null
    }
}

/*
 * Function object that returns null for every string it receives.
 */
package com.example.ui.screens

private object NullStringFunction : (String) -> Nothing? {

    override fun invoke(value: String): Nothing? {
            return null
        }
}

/*
 * Returns null for every reset option, whatever the pair holds.
 */
package com.example.ui.screens

object ResetItemsNullKey : (Pair<String, String>) -> Any? {
    override fun invoke(item: Pair<String, String>): Any? = null
}

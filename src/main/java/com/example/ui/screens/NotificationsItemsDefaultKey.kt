/*
 * Supplies a key function that returns null for every item.
 */
package com.example.ui.screens

internal object NotificationsItemsDefaultKey : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}

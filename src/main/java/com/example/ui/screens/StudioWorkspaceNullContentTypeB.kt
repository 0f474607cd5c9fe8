/*
 * Gives every item the same null content type, whatever the item is.
 */
package com.example.ui.screens

object StudioWorkspaceNullContentTypeB : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}

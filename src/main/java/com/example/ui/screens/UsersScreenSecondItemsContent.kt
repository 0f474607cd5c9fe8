/*
 * Renders one lazy-list row as monospace text from the item's "name" entry. A missing or null name
 * shows as an empty string, and a non-String value fails the cast.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

class UsersScreenSecondItemsContent(
    private val items: List<Map<*, *>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        Text(
            item["name"] as String? ?: "",
            fontFamily = FontFamily.Monospace,
        )
    }
}

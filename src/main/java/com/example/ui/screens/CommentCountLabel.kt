/*
 * Shows a comment followed by its count in parentheses inside a row.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.example.util.CommentUserActions

internal class CommentCountLabel(
    private val comment: String,
    private val commentCatalog: Map<String, Int>,
    private val users: List<Map<String, String>>
) {

    @Composable
    operator fun RowScope.invoke() {
            val c = comment
            // The catalog count is used when present. Otherwise the count is the size of
            // CommentUserActions.matching for the users, e.g. "VIP" mapped to 3 shows "VIP (3)".
            val count = commentCatalog[c] ?: CommentUserActions.matching(users, comment).size
            Text(
                text = "$c ($count)"
            )
        }
}

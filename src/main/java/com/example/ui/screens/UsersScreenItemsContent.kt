/*
 * Renders one row of a lazy list of comment options: invoke takes items[index] and shows it as a
 * full-width TextButton tagged "comment-option-" plus the item. The button is disabled while
 * commentActionBusy is true. Its click runs a CommentConfirmAction built from the item, both
 * callbacks and the four MutableState holders, and its label comes from CommentCountLabel with
 * commentCatalog and users.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

class UsersScreenItemsContent(
    private val items: List<String>,
    private val commentActionBusy: Boolean,
    private val onServerFilter: (String, String, Boolean?) -> Unit,
    private val onLoadComments: (String?) -> Unit,
    private val selectedComment: MutableState<String>,
    private val serverComment: MutableState<String>,
    private val showComments: MutableState<Boolean>,
    private val selectedProfileFilter: MutableState<String>,
    private val commentCatalog: Map<String, Int>,
    private val users: List<Map<String, String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val item = items[index]
        TextButton(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("comment-option-" + item),
            enabled = !commentActionBusy,
            onClick = remember(item) {
                // remember(item) keeps one action object across recompositions and builds a new
                // one only when this row's item changes.
                CommentConfirmAction(item, onServerFilter, onLoadComments, selectedComment, serverComment, showComments, selectedProfileFilter)
            },
        ) {
            with(CommentCountLabel(item, commentCatalog, users)) { invoke() }
        }
    }
}

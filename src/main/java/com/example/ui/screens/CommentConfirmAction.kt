/*
 * Applies a chosen comment: it stores the comment in both comment states, closes the comment list,
 * then requests a server filter and an optional comment load.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class CommentConfirmAction(
    private val comment: String,
    private val onServerFilter: (String, String, Boolean?) -> Unit,
    private val onLoadComments: ((String) -> Unit)?,
    private val selectedComment: MutableState<String>,
    private val serverComment: MutableState<String>,
    private val showComments: MutableState<Boolean>,
    private val selectedProfileFilter: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        selectedComment.value = comment
        serverComment.value = comment
        showComments.value = false

        // A profile filter of "Tous" is sent as an empty string, and any other value passes
        // unchanged. The third argument is always null here.
        onServerFilter(
            if (selectedProfileFilter.value == "Tous") "" else selectedProfileFilter.value,
            comment,
            null
        )
        onLoadComments?.invoke(comment)
    }
}

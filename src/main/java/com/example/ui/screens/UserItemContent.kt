/*
 * Renders one user row of a lazy list. It casts the item to a string map and derives its id and
 * point name. It then passes UserCard the display state plus callback objects built from the small
 * action classes. Those action classes share the selection, editing and deletion states.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class UserItemContent(
    private val items: List<Any?>,
    private val routerClock: Map<String, String>,
    private val canDelete: Boolean,
    private val canAdd: Boolean,
    private val onToggleDisabled: (String, Boolean) -> Unit,
    private val onResetCounters: (String) -> Unit,
    private val context: Context,
    private val pointName: (Map<String, String>) -> String?,
    private val selection: MutableState<Set<String>>,
    private val editingUser: MutableState<Map<String, String>?>,
    private val userToDelete: MutableState<Map<String, String>?>
) {

    @Composable
    @Suppress("UNCHECKED_CAST")
    operator fun invoke(scope: LazyItemScope, index: Int) {
            // An item that is not a Map throws here, and the cast does not check its key and value
            // types.
            val u = items[index] as Map<String, String>
            // An item without ".id" gets an empty id, which the selection, disable and reset
            // actions treat as a no-op.
            val id = u[".id"].orEmpty()
            val zone = pointName(u)

            UserCard(
                u = u,
                point = zone,
                clock = routerClock,
                canDelete = canDelete,
                canAdd = canAdd,
                selected = selection.value.contains(id),
                showCheckbox = selection.value.isNotEmpty(),
                onToggle = remember(canDelete, id) {
                    SelectionToggle(canDelete, id, selection)
                },
                onToggleDisabled = remember(u, id, onToggleDisabled) {
                    DisabledToggle(u, id, onToggleDisabled)
                },
                onResetCounters = remember(id, onResetCounters) {
                    CounterReset(id, onResetCounters)
                },
                onEdit = remember(u) { EditUserAction(u, editingUser) },
                onDelete = remember(u) { DeleteUserAction(u, userToDelete) },
                onCopy = remember(u, context) { CopyTicketAction(u, context) }
            )
        }
}

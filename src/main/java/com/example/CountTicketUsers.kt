package com.example

import com.example.ui.KawarViewModel

/**
 * Number of users in the latest ticket snapshot for [category],
 * or null when no snapshot or user list is available.
 */
internal suspend fun countTicketUsers(viewModel: KawarViewModel, category: String): Int? {
    // A null snapshot or null user list both yield null rather than zero.
    val snapshot = viewModel.latestTicketSnapshot(category)
    return snapshot?.users?.size
}

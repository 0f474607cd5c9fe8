/*
 * Fills a produceState value with the user count from the active session's ticket snapshot. A
 * missing session or name yields null; otherwise countTicketUsers runs on Dispatchers.IO, with the
 * session name as the category.
 */
package com.example

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import com.example.data.local.RouterSession
import com.example.ui.KawarViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<Int?>.loadTicketCount(
    activeSessionDelegate: State<RouterSession?>,
    viewModel: KawarViewModel,
) {
    val session = activeSessionDelegate.value
    value = session?.name?.let { category ->
        withContext(Dispatchers.IO) { countTicketUsers(viewModel, category) }
    }
}

/*
 * Starts a trial through the repository and then refreshes. On an exception, its message is
 * written to result.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.CentralRepository

internal class AccountServicesStartTrial(
    private val repository: CentralRepository,
    private val onRefresh: () -> Unit,
    private val result: MutableState<String?>,
    private val busy: MutableState<Boolean>
) {
    suspend fun run() {
        try {
            repository.startTrial()
            onRefresh()
        } catch (e: Exception) {
            result.value = e.message
        } finally {
            busy.value = false
        }
    }
}

/*
 * Checks for an app update and publishes each result into shared Compose state.
 */
package com.example

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.AppUpdateInfo
import com.example.data.UpdateChecker
import kotlinx.coroutines.delay

suspend fun updateCheckLoop(context: Context, updateInfo: MutableState<AppUpdateInfo?>) {
    // Runs until the calling coroutine is cancelled, and the first check happens at once, before
    // any delay.
    while (true) {
        updateInfo.value = UpdateChecker.checkUpdate(context)
        // 15 × 60 × 1000 = 900,000 ms.
        delay(15 * 60 * 1000L) // every 15 minutes
    }
}

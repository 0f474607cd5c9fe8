/*
 * Runs an update check, stores its result in Compose state, then marks the check as finished.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.AppUpdateInfo
import com.example.data.UpdateChecker

suspend fun checkForAppUpdate(context: Context, update: MutableState<AppUpdateInfo?>, checked: MutableState<Boolean>, loading: MutableState<Boolean>) {
    update.value = UpdateChecker.checkUpdate(context)
    // These are set after the result, so if the check throws, both flags keep their old values.
    checked.value = true
    loading.value = false
}

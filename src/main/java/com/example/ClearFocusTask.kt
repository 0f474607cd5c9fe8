/*
 * Forcibly clears focus, releasing it even from a node holding it.
 */
package com.example

import androidx.compose.ui.focus.FocusManager

internal suspend fun clearFocusTask(focusManager: FocusManager) {
    focusManager.clearFocus(force = true)
}

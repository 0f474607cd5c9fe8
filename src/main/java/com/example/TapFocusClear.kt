/*
 * Clears keyboard focus whenever the user taps inside the pointer-input area.
 */
package com.example

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun clearFocusOnTap(
    scope: PointerInputScope,
    focusManager: FocusManager
) {
    // detectTapGestures keeps listening until cancelled, so this call does not return while input
    // is active.
    scope.detectTapGestures(onTap = { focusManager.clearFocus() })
}

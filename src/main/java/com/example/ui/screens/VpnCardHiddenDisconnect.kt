/*
 * Awaits KawarVpn.disconnect; finally sets hiddenBusy to false whether it returns or throws, and
 * any exception still propagates.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.CentralRepository
import com.example.data.KawarVpn

internal suspend fun disconnectVpnCardHidden(
    repository: CentralRepository,
    hiddenBusy: MutableState<Boolean>,
) {
    try {
        KawarVpn.disconnect(repository)
    } finally {
        hiddenBusy.value = false
    }
}

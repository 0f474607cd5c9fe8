/*
 * Awaits KawarVpn.disconnect; the finally block sets busy to false whether it returns or throws,
 * and any exception still propagates.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.CentralRepository
import com.example.data.KawarVpn

internal suspend fun disconnectVpnHomeCard(
    repository: CentralRepository,
    busy: MutableState<Boolean>,
) {
    try {
        KawarVpn.disconnect(repository)
    } finally {
        busy.value = false
    }
}

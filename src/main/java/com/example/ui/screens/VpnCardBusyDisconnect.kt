/*
 * Awaits KawarVpn.disconnect with the repository, then sets busy to false; an exception from
 * disconnect skips that reset.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.CentralRepository
import com.example.data.KawarVpn

internal suspend fun disconnectVpnCardBusy(
    repository: CentralRepository,
    busy: MutableState<Boolean>,
) {
    KawarVpn.disconnect(repository)
    busy.value = false
}

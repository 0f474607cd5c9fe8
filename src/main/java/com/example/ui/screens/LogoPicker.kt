/*
 * Decodes a logo off the main thread, hands it to the callback only on success, and writes a
 * French status message in either case.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.example.portallab.PortalLabHost

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickLogo(ctx: Context, uri: Uri, host: PortalLabHost, onLogo: (ByteArray) -> Unit, msg: MutableState<String?>) {
    val r = runCatching { withContext(Dispatchers.IO) { decodeLogo(ctx, uri, host) } }
    r.exceptionOrNull()?.let { msg.value = "Logo refusé : ${it.message}"; return }
    val logo = r.getOrThrow()
    onLogo(logo)
    // Size shown in whole kilobytes, truncated: 1500 bytes reads as 1 Ko.
    msg.value = "Logo ajouté (${logo.size / 1024} Ko, 256 px maximum)."
}

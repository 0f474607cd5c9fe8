/*
 * Streams the file map as a ZIP into the URI, opened in write mode and closed by use.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri

import com.example.portallab.PortalLabRenderer

internal suspend fun writeDeployZip(ctx: Context, uri: Uri, f: LinkedHashMap<String, ByteArray>) {
    ctx.contentResolver.openOutputStream(uri, "w")!!.use { PortalLabRenderer.zip(f, it) }
}

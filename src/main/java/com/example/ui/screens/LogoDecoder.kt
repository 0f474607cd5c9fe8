/*
 * Turns a picked image into a PNG logo: dimensions are read first, the image is decoded
 * subsampled, scaled to at most 256 px, then rejected if larger than the host's limit.
 */
package com.example.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import com.example.portallab.PortalLabHost

import java.io.ByteArrayOutputStream

import kotlin.math.max

internal suspend fun decodeLogo(ctx: Context, uri: Uri, host: PortalLabHost): ByteArray {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // This first pass fills only outWidth and outHeight; no pixels are decoded.
    ctx.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, bounds) }
    // Power-of-two subsampling until the larger side is at most 512 px
    var sample = 1
    // For 3000x2000: 3000, 1500 and 750 exceed 512, so sample ends at 8, giving 375.
    while (max(bounds.outWidth, bounds.outHeight) / sample > 512) sample *= 2
    val bitmap = ctx.contentResolver.openInputStream(uri)!!.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: throw IllegalStateException("Image illisible.")
    // Only ever shrinks: a 375x250 bitmap gets about 0.68, becoming 256x170.
    val scale = minOf(1f, 256f / max(bitmap.width, bitmap.height))
    val scaled = Bitmap.createScaledBitmap(
        bitmap,
        (bitmap.width * scale).toInt().coerceAtLeast(1),
        (bitmap.height * scale).toInt().coerceAtLeast(1),
        true,
    )
    val out = ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    // The limit is in kilobytes, so it is multiplied by 1024 before comparing against the byte
    // count.
    if (out.size > host.portalMediaMaxKb() * 1024)
        throw IllegalArgumentException("Logo trop lourd après optimisation (${out.size / 1024} Ko, limite ${host.portalMediaMaxKb()} Ko).")
    return out
}

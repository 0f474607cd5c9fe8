package com.example.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.io.ByteArrayOutputStream
import kotlin.text.Charsets

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Lecture, contrôles MIME + taille (20 Mo pour MP4, 5 Mo pour les images) et
// magic-bytes FTYP (MP4) ou traitement d'image hors du contexte appelant.
suspend fun handlePickedMedia(
  ctx: Context, uri: Uri,
  busy: MutableState<Boolean>, video: MutableState<ByteArray?>,
  image: MutableState<ByteArray?>, message: MutableState<String>
) {
  busy.value = true
  try {
    val resolver = ctx.contentResolver
    // A null type becomes empty and fails the check below.
    val mime = resolver.getType(uri).orEmpty()
    if (mime !in setOf("image/jpeg", "image/png", "image/webp", "video/mp4")) {
      throw IllegalArgumentException("Utilisez JPG, PNG, WebP ou MP4.")
    }
    val maxBytes = if (mime == "video/mp4") {
      // 20971520 is 20 × 1024 × 1024 (20 MiB); 5242880 is 5 MiB.
      20971520
    } else {
      5242880
    }
    val raw = withContext(Dispatchers.IO) { readBytesLimited(ctx, uri, maxBytes) }
    if (raw.isEmpty()) throw IllegalArgumentException("Fichier vide.")

    if (mime == "video/mp4") {
      // Magic bytes : MP4 valide = FTYP en positions 4..8.
      val isMp4 = raw.size >= 12 && raw.copyOfRange(4, 8).toString(Charsets.US_ASCII) == "ftyp"
      if (!isMp4) throw IllegalArgumentException("Ce fichier n’est pas un MP4 reconnu.")
      video.value = raw
      // Clearing the other slot keeps one medium at a time, so the size below is the one just
      // read.
      image.value = null
    } else {
      // Traitement de l'image (CPU) sur Dispatchers.Default.
      val forced = withContext(Dispatchers.Default) { processImage(raw) }
      image.value = forced
      video.value = null
    }
    val size = video.value?.size ?: image.value?.size ?: 0
    // Integer division: 1536 bytes shows as 1 Ko.
    message.value = "Média prêt : ${size / 1024} Ko. Inclus dans le ZIP, pas installé sur le routeur."
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    message.value = e.message ?: ""
  } finally {
    // Resets on success or failure alike.
    busy.value = false
  }
}

// Stops reading past maxBytes, so an oversize file is refused without being held in memory.
private fun readBytesLimited(ctx: Context, uri: Uri, maxBytes: Int): ByteArray {
  val input = ctx.contentResolver.openInputStream(uri) ?: throw IllegalArgumentException("Média illisible.")
  val out = ByteArrayOutputStream()
  input.use { val buf = ByteArray(64 * 1024); var n = 0
    while (out.size() <= maxBytes && it.read(buf).also { r -> n = r } >= 0) out.write(buf, 0, n) }
  val bytes = out.toByteArray()
  if (bytes.size > maxBytes) throw IllegalArgumentException("Fichier trop lourd : ${maxBytes / 1048576} Mo maximum.")
  return bytes
}

// The portal shows the image as advert.jpg: it must decode as an image, and is re-encoded as JPEG.
private fun processImage(raw: ByteArray): ByteArray {
  val bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: throw IllegalArgumentException("Image illisible.")
  return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
}

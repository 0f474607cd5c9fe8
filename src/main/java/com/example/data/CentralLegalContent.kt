package com.example.data

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

object CentralLegalContent {

    /**
     * Because redirects are not followed, a 3xx reply is not successful and is rejected below. The
     * whole call is limited to 12 seconds.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(12, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    suspend fun load(): JSONObject = withContext(Dispatchers.IO) {
        val base = CentralRepository.api
        if (!base.startsWith("https://")) {
            throw IllegalStateException("Administration centrale indisponible.")
        }
        client.newCall(
            Request.Builder().url(base.trimEnd('/') + "/legal").build()
        ).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("Conditions momentanément indisponibles.")
            }
            val body = response.body?.source()
                ?: throw IllegalStateException("Réponse absente.")
            // Buffer one byte past the limit so an oversized response can be detected
            body.request(128_001)
            if (body.buffer.size > 128_000) {
                throw IllegalStateException("Réponse trop volumineuse.")
            }
            JSONObject(body.readUtf8())
        }
    }
}

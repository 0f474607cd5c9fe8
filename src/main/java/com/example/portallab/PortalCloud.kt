package com.example.portallab

import org.json.JSONException
import org.json.JSONObject

/**
 * Puente del laboratorio con la nube de portales.
 */
interface PortalCloud {
    /** Crea un portal y devuelve la respuesta de la nube. */
    suspend fun create(body: JSONObject): JSONObject
    /** Reporta métricas del portal. */
    suspend fun report(token: String, body: JSONObject)
    /** Sube un asset del portal (base64). */
    @Throws(JSONException::class)
    suspend fun upload(token: String, name: String, base64: String)
}

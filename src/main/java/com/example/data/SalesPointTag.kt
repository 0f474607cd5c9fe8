/*
 * Embeds a sales point in a free-text comment as a |kp:id:name:location| marker. Name and location
 * are URL-safe, unpadded Base64. parse returns null when there is no marker, when the id is not a
 * UUID, or when decoding fails.
 */
package com.example.data

import android.util.Base64
import java.util.UUID

object SalesPointTag {
    private val pattern = Regex("\\|kp:([0-9a-f-]{36}):([A-Za-z0-9_-]*):([A-Za-z0-9_-]*)\\|")

    private fun encode(value: String) = Base64.encodeToString(value.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    private fun decode(value: String) = String(Base64.decode(value, Base64.URL_SAFE))

    fun append(comment: String, point: SalesPoint?): String {
        if (point == null) return comment
        return "$comment|kp:${point.id}:${encode(point.name)}:${encode(point.location)}|"
    }

    /**
     * Only the first marker is read, and the result always has archived false.
     */
    fun parse(comment: String): SalesPoint? = runCatching {
        val match = pattern.find(comment) ?: return null
        UUID.fromString(match.groupValues[1])
        SalesPoint(match.groupValues[1], decode(match.groupValues[2]), decode(match.groupValues[3]))
    }.getOrNull()
}

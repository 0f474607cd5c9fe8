/*
 * Immutable record of one social link: identifiers, display texts, URL and colour.
 */
package com.example.util

data class SocialLink(
    val id: String, val label: String, val handle: String,
    val url: String, val color: Long,
)

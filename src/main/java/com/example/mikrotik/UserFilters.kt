package com.example.mikrotik

/**
 * Structured hotspot-user query fields. Empty strings and null values disable
 * their filter.
 */
data class UserFilters(
    val profile: String = "",
    val comment: String = "",
    val disabled: Boolean? = null,
) {
    fun queries(): List<String> = buildList {
        if (profile.isNotBlank()) add("profile=$profile")
        if (comment.isNotBlank()) add("comment=$comment")
        disabled?.let { add("disabled=$it") }
    }
}

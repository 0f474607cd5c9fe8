package com.example.mikhmon

/** Planned on-login update, so callers can inspect it before applying it. */
data class ProfileEdit(
    val script: String,
    val manageExpiry: Boolean,
    val explanation: String
)

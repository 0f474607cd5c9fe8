package com.example.data

/** Seals a string for storage; [aad] binds the sealed value to its place, and [open] needs the same one. */
interface PayloadCipher {
    fun seal(value: String, aad: String): String
    fun open(value: String, aad: String): String
}

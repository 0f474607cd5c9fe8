/*
 * Holds one sales point's id, name, location and archived flag.
 */
package com.example.data

data class SalesPoint(
    val id: String,
    val name: String,
    val location: String,
    val archived: Boolean = false,
)

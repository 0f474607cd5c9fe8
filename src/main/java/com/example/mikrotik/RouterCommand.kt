/*
 * Holds a command path, parameters, and an optional RouterRead supplying ids.
 */
package com.example.mikrotik

data class RouterCommand(
    val path: String,
    val params: Map<String, String> = emptyMap(),
    val idsFrom: RouterRead? = null,
    val idParam: String = "numbers"
)

/*
 * Holds one read request: a path, plus a parameter map and a query list that are both empty by
 * default.
 */
package com.example.mikrotik

data class RouterRead(
    val path: String,
    val params: Map<String, String> = emptyMap(),
    val queries: List<String> = emptyList(),
)

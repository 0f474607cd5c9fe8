package com.example.mikrotik

/** A bounded router tool (inspection or action) and its parameters. */
data class RouterTool(
    val id: String,
    val title: String,
    val description: String,
    val path: String,
    val params: Map<String, String> = emptyMap(),
    // True when running the tool modifies router state.
    val writes: Boolean = false,
)

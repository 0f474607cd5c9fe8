package com.example.mikrotik

/**
 * One named repair made of router commands run together.
 */
data class RepairAction(
    val id: String,
    val label: String,
    val description: String,
    val commands: List<RouterCommand>,
    /** Confirmation text; null when none is needed. */
    val confirm: String? = null,
    /** Whether the action cuts off the current link to the router. */
    val disconnects: Boolean = false,
)

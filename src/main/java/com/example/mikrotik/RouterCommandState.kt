/*
 * Immutable state holder whose defaults describe an idle state with no interfaces, plan or
 * message.
 */
package com.example.mikrotik

data class RouterCommandState(
    val busy: Boolean = false,
    val interfaces: List<String> = emptyList(),
    val plan: FamilyDnsPlan? = null,
    val canRestore: Boolean = false,
    val message: String = "",
)

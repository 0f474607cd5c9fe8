/*
 * Closed set of four connection states, so an exhaustive when over them needs no else branch.
 */
package com.example.ui

sealed class ConnectionState {
    object Connecting : ConnectionState()
    data class Live(val identity: String, val host: String, val data: String = "ok", val reason: String = "") : ConnectionState()
    data class Error(val message: String) : ConnectionState()
    object Disconnected : ConnectionState()
}

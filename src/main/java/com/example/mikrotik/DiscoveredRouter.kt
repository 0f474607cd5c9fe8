package com.example.mikrotik

/**
 * Routeur trouvé sur le réseau local, avec les informations qu'il a annoncées.
 *
 * `interfaceName` est l'interface par laquelle ce routeur a été trouvé.
 */
data class DiscoveredRouter(
    val ip: String,
    val mac: String,
    val identity: String,
    val version: String,
    val board: String,
    val platform: String,
    val interfaceName: String,
    val uptimeSeconds: Long?
)

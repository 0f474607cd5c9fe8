/*
 * Lists the hotspot notification topics. Each topic has a topic id, a French title and
 * description, and whether it starts enabled.
 */
package com.example.notification

enum class HotspotTopic(
    val topicId: String,
    val title: String,
    val description: String,
    val defaultEnabled: Boolean = true
) {
    ALL_HOTSPOT("all_hotspot", "Tous les utilisateurs", "Alertes générales du réseau et informations", true),
    MAINTENANCE("hotspot_maintenance", "Maintenance réseau", "Coupures prévues, pannes et interventions routeur", true),
    PROMOS("hotspot_promos", "Offres & Forfaits", "Nouveaux tarifs, bonus de connexion et réductions", true),
    EXPIRATION("hotspot_expiration", "Rappels d'expiration", "Avertissements avant fin de validité ou quota", true),
    /**
     * SECURITY is the only topic that is off by default.
     */
    SECURITY("hotspot_security", "Alertes de sécurité", "Rappels de sécurité, déconnexion ou connexion anormale", false)
}

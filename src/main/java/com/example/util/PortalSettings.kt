/*
 * Holds the hotspot portal's display texts, tariff lines and accent colour, each with a default
 * value.
 */
package com.example.util

data class PortalSettings(
    val name: String = "Mon HotSpot",
    val welcome: String = "Connectez-vous à votre espace Wi-Fi.",
    val contact: String = "",
    val tariffs: String = "1 heure • 200 F CFA\n24 heures • 500 F CFA",
    val accent: String = "#167C80",
    val location: String = "",
)

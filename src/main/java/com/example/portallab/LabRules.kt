package com.example.portallab

/** Réglages gérés par le labo. */
data class LabRules(
    val loginMode: String = "code",
    val showTrial: Boolean = false,
    val tariffStyle: String = "cards",
    val rtl: Boolean = false,
    val bonusEnabled: Boolean = false,
    val bonusThreshold: Int = 5,
    val bonusWindowDays: Int = 30,
    val bonusMinutes: Int = 30,
    val bonusPerDay: Int = 1,
    val bonusProfile: String = ""
)

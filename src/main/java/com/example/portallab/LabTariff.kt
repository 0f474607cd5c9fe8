package com.example.portallab

/** ─────────────────────────  Tarif  ───────── */
data class LabTariff(
    val id: String,
    val name: String,
    val price: Int,
    val currency: String = "FCFA",
    val validity: String = "",
    val duration: String = "",
    val data: String = "",
    val speed: String = "",
    val profile: String = "",
    val visible: Boolean = true,
    val badge: String = "",
    val description: String = "",
)

package com.example.portallab

/**
 * Variables de portal del laboratorio. Cada campo vacío queda como cadena vacía por defecto.
 */
data class LabVariables(
    val wifiName: String = "",
    val businessName: String = "",
    val supportPhone: String = "",
    val whatsapp: String = "",
    val routerName: String = "",
    val currentOffer: String = "",
    val promotion: String = "",
    val termsUrl: String = "",
)

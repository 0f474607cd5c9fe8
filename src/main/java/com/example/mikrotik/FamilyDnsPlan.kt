package com.example.mikrotik

/** Plan DNS famille pour un routeur, avec les valeurs précédentes. */
data class FamilyDnsPlan(
    val scope: String,
    val router: String,
    val iface: String,
    val previous: Map<String, String>
)

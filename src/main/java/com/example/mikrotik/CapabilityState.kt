package com.example.mikrotik

/** Capability check result with a display label. */
enum class CapabilityState(val label: String) {
    READABLE("Lecture confirmée"),
    DENIED("Permission refusée"),
    ABSENT("Menu absent"),
    UNKNOWN("Non confirmé"),
    NOT_TESTED("Non testé")
}

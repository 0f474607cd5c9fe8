package com.example.mikrotik

/**
 * Un constat d'audit santé avec, le cas échéant, la réparation proposée.
 */
data class HealthFinding(
    val id: String,
    val title: String,
    val detail: String,
    val severity: HealthSeverity,
    val fix: RepairAction? = null,
    val link: String? = null
)

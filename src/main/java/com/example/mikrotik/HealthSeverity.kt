/*
 * Severity levels, ranked by declaration order from OK up to CRITICAL.
 */
package com.example.mikrotik

enum class HealthSeverity { OK, INFO, WARNING, CRITICAL }

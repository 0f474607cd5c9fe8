/*
 * A labelled display value paired with a severity, which defaults to OK.
 */
package com.example.mikrotik

data class HealthMetric(val label: String, val value: String, val severity: HealthSeverity = HealthSeverity.OK)

/*
 * Gathers one health check's device details, metrics, findings and repair actions into an
 * immutable snapshot; the worst severity and the filtered repair list are recomputed from the
 * findings on every access.
 */
package com.example.mikrotik

data class HealthReport(
    val identity: String, val version: String, val major: Int, val score: Int,
    val metrics: List<HealthMetric>, val findings: List<HealthFinding>,
    val tools: List<RepairAction>, val checkedAt: Long,
    val cpu: Int? = null, val memoryUsedPct: Int? = null, val clients: Int? = null,
    val board: String = "", val wanInterface: String? = null,
    val totalMemory: Long? = null, val architecture: String = ""
) {
    /**
     * Enum comparison follows declaration order, so findings of INFO and CRITICAL yield CRITICAL;
     * an empty findings list yields OK.
     */
    val worst: HealthSeverity get() = findings.maxOfOrNull { it.severity } ?: HealthSeverity.OK
    // Fixes for warning-or-worse findings that need no confirmation and keep the connection, one per id
    val safeRepairs: List<RepairAction> get() = findings.filter { it.severity >= HealthSeverity.WARNING }
        .mapNotNull { it.fix }.filter { it.confirm == null && !it.disconnects }.distinctBy { it.id }
}

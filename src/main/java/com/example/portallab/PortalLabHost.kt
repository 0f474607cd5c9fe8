package com.example.portallab

import kotlinx.coroutines.flow.StateFlow

/**
 * Capacidad que el laboratorio le pide al host.
 *
 * El host expone estado observable ([portalBusy], [portalSteps], [userProfiles]) y operaciones:
 * deploy/rollback, motor de loyalty, perfiles del hotspot y el gating de plan ([portalAllows]).
 */
interface PortalLabHost {
    /**
     * Each profile is a flat map of string fields.
     */
    val userProfiles: StateFlow<List<Map<String, String>>>
    val portalBusy: StateFlow<Boolean>
    /**
     * Deploy progress is published as an observable step list, alongside the busy flag.
     */
    val portalSteps: StateFlow<List<PortalLabDeployer.Step>>

    /** Perfiles del hotspot para la detección de plantilla. */
    fun portalLabProfiles(onDone: (Result<List<PortalLabDeployer.HotspotProfile>>) -> Unit)

    /** Motor de loyalty: búsqueda de candidatos y entrega. */
    fun loyaltyScan(rules: LabRules, onDone: (Result<List<LoyaltyEngine.Candidate>>) -> Unit)
    /**
     * Issue takes the same rules as scan and reports what was actually delivered.
     */
    fun loyaltyIssue(rules: LabRules, onDone: (Result<List<LoyaltyEngine.Issued>>) -> Unit)

    /** Deploy del portal al hotspot y su rollback. */
    fun deployPortalLab(p: PortalProject, files: Map<String, ByteArray>, profileId: String,
                        premium: Boolean, onDone: (Result<PortalLabDeployer.Result>) -> Unit)
    /**
     * Rollback addresses the same profileId used for deploy, and reports success as a Boolean.
     */
    fun rollbackPortalLab(profileId: String, directory: String, onDone: (Result<Boolean>) -> Unit)

    /** Techo de tamaño de medios del plan vigente (KB). */
    fun portalMediaMaxKb(): Int

    /** Indica si el plan vigente permite el feature. */
    fun portalAllows(feature: String): Boolean

    /** Ejecuta el bloque según el gating del feature. */
    fun withFeature(feature: String, block: () -> Unit)
}

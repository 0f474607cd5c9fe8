/*
 * Probes a fixed list of router menus, recording for each whether it is readable, denied, absent,
 * unknown or not tested, and keeps a few system resource values. detect goes through the probes in
 * order via a RouterTransport and checks canContinue around every call. render turns the result
 * into a French text report. generationWindow maps cpu-load and free-memory to a window of 10, 25
 * or 100.
 */
package com.example.mikrotik

import java.util.concurrent.CancellationException

internal data class RouterCapabilities(
    val resources: Map<String, String>,
    val menus: List<RouterCapability>
) {
    /**
     * Prints only those of the five resource keys that are present, in fixed order, then one line
     * per menu in probe order, then a fixed disclaimer.
     */
    fun render() = buildString {
        append("Diagnostic des capacités\n")
        listOf("version", "board-name", "architecture-name", "cpu-load", "free-memory").forEach { key ->
            resources[key]?.let { append("$key : $it\n") }
        }
        menus.forEach { append("${it.label} : ${it.state.label}\n") }
        append("\nLecture seule, sans modification ni téléchargement des comptes. Un menu lisible ne prouve ni un droit d’écriture, ni la présence d’un historique de ventes. Ce diagnostic ne certifie pas toutes les fonctions du routeur.")
    }

    companion object {
        /**
         * linkedMapOf keeps insertion order, so probes run and menus render in this order, with
         * the resource read first.
         */
        private val probes = linkedMapOf(
            "/system/resource/print" to "Ressources",
            "/ip/hotspot/print" to "HotSpot",
            "/ip/hotspot/user/print" to "Utilisateurs HotSpot",
            "/ip/hotspot/active/print" to "Connexions actives",
            "/ip/hotspot/user/profile/print" to "Profils HotSpot",
            "/system/script/print" to "Archives et scripts",
            "/system/scheduler/print" to "Planificateurs",
            "/user-manager/user/print" to "User Manager",
            "/tool/user-manager/user/print" to "User Manager historique",
            "/radius/print" to "Configuration RADIUS"
        )

        suspend fun detect(
            api: RouterTransport,
            canContinue: () -> Boolean = { true }
        ): RouterCapabilities {
            val menus = mutableListOf<RouterCapability>()
            var resources = emptyMap<String, String>()
            // Set on the first network-kind failure; every later probe is then recorded as
            // NOT_TESTED without contacting the router.
            var stopAfterNetworkFailure = false
            probes.forEach { (path, label) ->
                if (!canContinue()) throw CancellationException("La session du routeur a changé.")
                if (stopAfterNetworkFailure) {
                    menus += RouterCapability(label, path, CapabilityState.NOT_TESTED)
                    return@forEach
                }
                val result = try {
                    if (path == "/system/resource/print") {
                        api.executeCommand(
                            path,
                            mapOf(".proplist" to "version,board-name,architecture-name,cpu-load,free-memory")
                        )
                    } else {
                        // Other menus only request a count restricted to .id rather than their
                        // records.
                        api.executeCommand(path, mapOf("count-only" to "", ".proplist" to ".id"))
                    }
                } catch (e: Exception) {
                    // Cancellation is rethrown so it propagates; any other exception becomes a
                    // failed result and is classified like a returned failure.
                    if (e is CancellationException) throw e
                    Result.failure(e)
                }
                // Checked again after the call so nothing is recorded once the session has changed
                // during the request.
                if (!canContinue()) throw CancellationException("La session du routeur a changé.")
                val error = result.exceptionOrNull()
                // A CancellationException can also come back inside a returned failure, so it is
                // rethrown here too.
                if (error is CancellationException) throw error
                val state = result.fold(
                    onSuccess = {
                        if (path == "/system/resource/print") {
                            val wanted = "version,board-name,architecture-name,cpu-load,free-memory".split(",")
                            // Only the first row is kept, filtered to the requested keys; an empty
                            // reply leaves resources empty.
                            resources = it.firstOrNull().orEmpty().filterKeys { key -> key in wanted }
                        }
                        CapabilityState.READABLE
                    },
                    onFailure = { failure ->
                        when (RouterReadFailure.kind(failure)) {
                            RouterReadFailure.Kind.PERMISSION -> CapabilityState.DENIED
                            RouterReadFailure.Kind.UNAVAILABLE_MENU -> CapabilityState.ABSENT
                            RouterReadFailure.Kind.NETWORK -> {
                                stopAfterNetworkFailure = true
                                CapabilityState.UNKNOWN
                            }
                            RouterReadFailure.Kind.UNKNOWN -> CapabilityState.UNKNOWN
                        }
                    }
                )
                menus += RouterCapability(label, path, state)
            }
            return RouterCapabilities(resources, menus)
        }

        fun generationWindow(resources: Map<String, String>): Int {
            // Unparsable or out-of-range values count as unknown, so a cpu-load of 150 acts like a
            // missing one.
            val cpuLoad = resources["cpu-load"]?.toIntOrNull()?.takeIf { it in 0..100 }
            val freeMemory = resources["free-memory"]?.toLongOrNull()?.takeIf { it >= 0 }
            // The low limit wins: cpu-load 90 gives 10 whatever the memory. 100 needs both values
            // known, as with cpu-load 40 and 128 MiB free. Cpu-load 40 with unknown memory gives
            // 25.
            return when {
                (cpuLoad != null && cpuLoad >= 85) || (freeMemory != null && freeMemory < 16L * 1024 * 1024) -> 10
                (cpuLoad != null && freeMemory != null && cpuLoad < 60 && freeMemory >= 64L * 1024 * 1024) -> 100
                else -> 25
            }
        }
    }
}

/*
 * Decides offline how a RouterOS 7 router can go back to RouterOS 6, and turns that decision into
 * French instructions. plan reads the version, architecture-name, free-hdd-space and
 * factory-software entries of a resource map. It runs ordered checks, and the first check that
 * fits fixes the Mode, the reasons and the package URL. manualSteps then reads a Plan and checks
 * the memory shortfall again, choosing between a Netinstall path and a Winbox path.
 */
package com.example.mikrotik

import java.util.Locale

/**
 * Off-line decisions for RouterOS 7 → 6 downgrades. No device access lives here:
 * the plan is computed from the scanned resource, the chosen target version and
 * the package size.
 */
object RouterDowngrade {

    /** RouterOS 6 versions offered as downgrade targets. */
    val TARGETS = listOf("6.49.23", "6.49.22", "6.49.19", "6.49.18")

    /** Slack required in free memory beyond the package itself. */
    const val MARGIN_BYTES = 768L * 1024

    /**
     * plan picks these as follows: NOT_NEEDED when the current major is 1 to 6, IMPOSSIBLE for a
     * factory major of 7 or more or an unknown architecture, MANUAL_ONLY for an unknown package
     * size or too little memory, and AUTO otherwise.
     */
    enum class Mode { NOT_NEEDED, AUTO, MANUAL_ONLY, IMPOSSIBLE }

    data class Plan(
        val mode: Mode,
        val current: String,
        val target: String,
        /** RouterOS 6 package architecture (e.g. "mmips"), null when unknown. */
        val arch: String?,
        val packageBytes: Long?,
        val freeBytes: Long?,
        val reasons: List<String>,
        val url: String?,
    )

    /**
     * Several router names share one package name: powerpc and ppc both give ppc, and x86_64 and
     * x86 both give x86. packageArch trims and lowercases before the lookup, so " PowerPC " gives
     * "ppc".
     */
    private val archs = mapOf(
        "mipsbe" to "mipsbe",
        "smips" to "smips",
        "mmips" to "mmips",
        "arm" to "arm",
        "arm64" to "arm64",
        "tile" to "tile",
        "powerpc" to "ppc",
        "ppc" to "ppc",
        "x86_64" to "x86",
        "x86" to "x86",
    )

    /** Package architecture for a RouterOS resource architecture-name. */
    fun packageArch(architecture: String): String? =
        archs[architecture.trim().lowercase()]

    /**
     * For example, ("mmips", "6.49.23") gives "routeros-mmips-6.49.23.npk".
     */
    fun packageName(arch: String, version: String) = "routeros-$arch-$version.npk"

    /** The package server is the JVM system property kawar.downloads when set, else MikroTik's own. */
    fun packageUrl(arch: String, version: String) =
        "${System.getProperty("kawar.downloads") ?: "https://download.mikrotik.com"}/routeros/$version/${packageName(arch, version)}"

    fun plan(resource: Map<String, String>, target: String, packageBytes: Long?): Plan {
        // Keeps only the text before the first space, so "7.14.3 (stable)" becomes "7.14.3". A
        // missing version becomes "".
        val current = (resource["version"] ?: "").substringBefore(' ')
        val currentMajor = RouterHealth.major(current)
        val arch = packageArch(resource["architecture-name"] ?: "")
        val free = (resource["free-hdd-space"] ?: "").toLongOrNull()
        val factory = resource["factory-software"] ?: ""
        val reasons = mutableListOf<String>()
        val url = arch?.let { packageUrl(it, target) }

        // This check runs before the factory check, so a router already on 6 is never reported as
        // IMPOSSIBLE.
        if (currentMajor in 1..6) {
            return Plan(Mode.NOT_NEEDED, current, target, arch, packageBytes, free,
                listOf("Ce routeur est déjà en RouterOS $current."), url)
        }

        // The factory check comes before the architecture check, so this plan's url may still be
        // null.
        if (RouterHealth.major(factory) >= 7) {
            return Plan(Mode.IMPOSSIBLE, current, target, arch, packageBytes, free,
                listOf(
                    "Ce routeur est sorti d'usine avec RouterOS $factory : MikroTik interdit d'installer une version plus ancienne que celle d'usine (la licence serait perdue). Il doit rester en RouterOS 7."
                ), url)
        }
        if (arch == null) {
            return Plan(Mode.IMPOSSIBLE, current, target, null, packageBytes, free,
                listOf("Architecture « ${resource["architecture-name"] ?: ""} » inconnue pour RouterOS 6."), null)
        }
        // A blank factory version does not stop the plan. The warning is kept in every plan
        // returned after this point.
        if (factory.isBlank()) {
            reasons += "Version d'usine non lue : si le routeur est sorti d'usine en RouterOS 7, MikroTik refusera le retour en 6 (sans dommage)."
        }
        if (packageBytes == null) {
            reasons += "Taille du paquet RouterOS $target inconnue (pas d'Internet sur le téléphone ?) : seule la méthode manuelle est proposée."
            return Plan(Mode.MANUAL_ONLY, current, target, arch, null, free, reasons, url)
        }
        // A null free size counts as too little. For example, a 12 MiB package needs 12 MiB + 768
        // KiB = 13,369,344 bytes free.
        if (free == null || free < packageBytes + MARGIN_BYTES) {
            reasons += "Mémoire libre du routeur insuffisante pour le paquet (" +
                formatMegabytes(free) + " libres, " +
                formatMegabytes(packageBytes + MARGIN_BYTES) + " nécessaires). " +
                "Sur les petits routeurs (16 Mo), le retour en RouterOS 6 se fait avec Netinstall depuis un ordinateur : suivez le guide."
            return Plan(Mode.MANUAL_ONLY, current, target, arch, packageBytes, free, reasons, url)
        }
        return Plan(Mode.AUTO, current, target, arch, packageBytes, free, reasons, url)
    }

    /** Manual route: Winbox drag-and-drop, plus Netinstall when the package does not fit in memory. */
    fun manualSteps(plan: Plan): List<String> = buildList {
        add("Faites une sauvegarde : Files > Backup, puis copiez le fichier sur votre ordinateur.")
        // The download step is left out when the architecture gave no URL.
        plan.url?.let { add("Téléchargez le paquet RouterOS ${plan.target} : $it") }
        // Netinstall is chosen only when both sizes are known and short. A MANUAL_ONLY plan with a
        // null size takes the Winbox branch.
        if (plan.mode == Mode.MANUAL_ONLY
            && plan.freeBytes != null && plan.packageBytes != null
            && plan.freeBytes < plan.packageBytes + MARGIN_BYTES
        ) {
            add("Mémoire du routeur trop petite : utilisez Netinstall (mikrotik.com/download) avec ce paquet, câble réseau sur ether1, routeur démarré en mode « Etherboot » (bouton reset maintenu à l'allumage).")
            add("Après Netinstall, le routeur est vide : reconnectez-le dans l'application, puis utilisez « Hotspot neuf, tickets conservés » pour tout remettre.")
        } else {
            add("Dans Winbox, ouvrez Files et glissez-y le fichier .npk.")
            add("Ouvrez System > Packages, puis cliquez sur « Downgrade » et confirmez. Le routeur redémarre deux fois (3 à 5 minutes).")
            add("Reconnectez le routeur dans l'application : elle vérifie la version et vous propose de restaurer les tickets manquants.")
        }
    }

    /**
     * Divides by 1,048,576 and prints one decimal with a French comma, so 13,369,344 bytes gives
     * "12,8 Mo". Null gives "?".
     */
    private fun formatMegabytes(bytes: Long?): String =
        bytes?.let { "%.1f Mo".format(Locale.FRANCE, it / 1_048_576.0) } ?: "?"
}

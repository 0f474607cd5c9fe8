/*
 * Turns a profile's on-login script into a repair plan. The script must carry the recognised
 * header, a positive price, a readable validity and a known expiry mode before anything is built.
 * Scripts equal to a regenerated standard script, scripts with replaceCustom set, and mode-0
 * scripts with nothing after the header are rebuilt whole. Other custom scripts keep their body
 * and get a logging adapter prepended, unless guards find an adapter, an accounting mode or
 * ISO-clock date slicing already there. Only text is produced here; nothing is written to the
 * router.
 */
package com.example.mikhmon

import com.example.mikrotik.RouterOsTime

object ProfileRepair {
    private val header = ProfileEditor.header

    fun plan(script: String, isoClock: Boolean = false, replaceCustom: Boolean = false): ProfileRepairPlan {
        // The header match also marks where the kept body starts: everything after its last
        // character becomes trailing.
        val match = checkNotNull(header.find(script)) { "Script personnalisé sans en-tête Mikhmon reconnu : réparation automatique refusée. Sauvegardez et faites examiner le script." }
        val parsed = MikhmonScripts.parseOnLogin(script)
        require(parsed.price.toDoubleOrNull()?.let { it.isFinite() && it > 0.0 } == true) { "Définissez un prix positif dans le profil avant la réparation." }
        val validity = checkNotNull(RouterOsTime.optional(parsed.validity)) { "Définissez une validité dans le profil avant la réparation." }
        // Maps each mode to its accounting variant: rem and remc become remc, while 0, ntf and
        // ntfc become ntfc.
        val enabledMode = when (parsed.expMode) { "rem", "remc" -> "remc"; "0", "ntf", "ntfc" -> "ntfc"; else -> error("Mode d'expiration non reconnu.") }
        val trailing = script.substring(match.range.last + 1)
        // Both clock styles are tried, so a standard script built for either clock counts as
        // regenerable.
        val scriptMatchesMikhmonStyle = script == MikhmonScripts.buildOnLoginScript(parsed, true) || script == MikhmonScripts.buildOnLoginScript(parsed, false)
        if (!scriptMatchesMikhmonStyle && !replaceCustom && (parsed.expMode != "0" || trailing.isNotBlank())) {
            if (script.contains("# kawar-accounting-adapter-v1")) {
                error("L'adaptateur existe déjà. Pour reconstruire l'expiration, autorisez explicitement le remplacement du script.")
            }
            if (parsed.expMode in setOf("remc", "ntfc")) {
                error("Ce script annonce déjà la comptabilité. Autorisez sa reconstruction pour réparer son expiration sans ajouter un second journal de ventes.")
            }
            // Refuses when the router clock is ISO and the kept body still applies :pick or :pic
            // to $date with the offsets 7 11 or 0 3.
            if (isoClock && Regex("""(?::pick|:pic)\s+\${'$'}date\s+(?:7\s+11|0\s+3)""").containsMatchIn(trailing)) {
                error("Ce script découpe une date v6 sur une horloge ISO. Autorisez explicitement sa reconstruction.")
            }
            if (parsed.expMode == "0") {
                check(trailing.isBlank()) { "Script personnalisé sans expiration reconnue : remplacement automatique refusé." }
                val updated = parsed.copy(expMode = enabledMode, validity = validity)
                return ProfileRepairPlan(script, MikhmonScripts.buildLegacyOnLoginScript(updated), "Ajoute expiration et enregistrement de première connexion ; sauvegarde locale chiffrée avant écriture.")
            }
            // Prepend an accounting adapter and keep the existing custom body after it.
            val prefix = ":put (${
                quote("," + enabledMode + "," + parsed.price + "," + parsed.validity + "," + parsed.sPrice + ",1," + parsed.lock + ",")
            });"
            // Finds the logged-in user and fails unless exactly one matches. A sale is logged only
            // for comments starting with vc- or up-, or containing |KC1:, and its ledger script,
            // named from user and canonical comment, is added once. A structured comment then gets
            // a vc- prefix. On the next login it starts with vc-, so canonical strips it back to
            // the same ledger name and structured turns false, and neither a second prefix nor a
            // second ledger is added.
            val adapter = """

# kawar-accounting-adapter-v1
# kawar-comment-v2
{
:local uid [/ip hotspot user find where name=${'$'}user];
:if ([:len ${'$'}uid] != 1) do={ :error "KAWAR: utilisateur introuvable"; };
:local original [/ip hotspot user get ${'$'}uid comment];
:local structured ([:typeof [:find ${'$'}original "|KC1:"]] != "nil");
:local canonical ${'$'}original;
:if (${'$'}structured and (([:pick ${'$'}original 0 3] = "vc-") or ([:pick ${'$'}original 0 3] = "up-"))) do={
  :set canonical [:pick ${'$'}original 3 [:len ${'$'}original]];
  :set structured false;
};
:if (([:pick ${'$'}original 0 3] = "vc-") or ([:pick ${'$'}original 0 3] = "up-") or ${'$'}structured) do={
  :local ledger ("kc-sale-" . ${'$'}user . "-" . ${'$'}canonical);
  :if ([:len [/system script find where name=${'$'}ledger]] = 0) do={
    :local date [/system clock get date];
    :local time [/system clock get time];
    :local profile [/ip hotspot user get ${'$'}uid profile];
    :local record (${'$'}date . "-|-" . ${'$'}time . "-|-" . ${'$'}user . "-|-" . ${quote(parsed.price)} . "-|-" . ${'$'}"address" . "-|-" . ${'$'}"mac-address" . "-|-" . ${quote(parsed.validity)} . "-|-" . ${'$'}profile . "-|-" . ${'$'}canonical);
    /system script add name=${'$'}ledger comment=${'$'}record owner="kawar-sale-v1" source="";
  };
  :if (${'$'}structured) do={ /ip hotspot user set ${'$'}uid comment=("vc-" . ${'$'}original); };
};
}
# Existing on-login body follows unchanged:
"""
            return ProfileRepairPlan(script, prefix + adapter + trailing, "Ajoute un journal de première connexion et conserve le corps du script existant. Aucun ticket déjà vendu n'est réécrit par cette réparation.")
        }
        // Rebuilds from the value returned by RouterOsTime.optional and the accounting mode; only
        // this branch sets manageExpiry.
        return ProfileRepairPlan(script, MikhmonScripts.buildOnLoginScript(parsed.copy(expMode = enabledMode, validity = validity), isoClock), "Reconstruit le script pour l'horloge du routeur et son moniteur d'expiration. Les utilisateurs, leurs limites et l'historique ne sont pas supprimés. L'ancien script sera sauvegardé.", manageExpiry = true)
    }
    /**
     * Backslashes are doubled first so the escapes added for quotes and $ are not doubled again;
     * input a"b yields "a\"b" with the surrounding quotes.
     */
    private fun quote(value: String) = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$") + "\""
}

/*
 * Generates RouterOS script text for hotspot user profiles and parses back what those scripts
 * leave on the router. The on-login script built here starts with a header of comma-separated
 * settings, stamps the user's comment with an expiry, and in recording modes adds a /system script
 * whose name carries the sale; parseOnLogin and parseSaleScript read those two formats back.
 * buildBgServiceScript produces the script that scans comments for that expiry and removes or
 * disables expired users. Both generated scripts embed the same date-key helper, so ISO and
 * month-name router dates compare as plain numbers.
 */
package com.example.mikhmon

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object MikhmonScripts {
    /**
     * Settings of a profile's on-login script; parseOnLogin rebuilds this from the header, but
     * never fills parentQueue, which keeps its default.
     */
    data class OnLoginConfig(
        val expMode: String = "0", // 0: no expiry; rem/remc remove the user on expiry, others limit uptime; remc/ntfc also record the sale
        val price: String = "0",
        val validity: String = "",
        val sPrice: String = "0",
        val lock: String = "Disable",
        val parentQueue: String = "none"
    )

    /**
     * One sale decoded from a /system script name; scriptName keeps the raw name and scriptId the
     * router id passed in, empty by default.
     */
    data class SaleRecord(
        val date: String,
        val time: String,
        val user: String,
        val price: Double,
        val ip: String,
        val mac: String,
        val validity: String,
        val profile: String,
        val comment: String,
        val scriptName: String,
        val scriptId: String = ""
    )

    /**
     * The legacy builder is used only when isoClock is false.
     */
    fun buildOnLoginScript(config: OnLoginConfig, isoClock: Boolean = true): String {
        if (isoClock) return IsoRouterScripts.onLogin(config)
        return buildLegacyOnLoginScript(config)
    }

    /**
     * Output is the header line alone, or the header followed by one braced block.
     */
    fun buildLegacyOnLoginScript(config: OnLoginConfig): String {
        // Header layout is ",expMode,price,validity,sPrice,,lock,", so after splitting on commas
        // the values sit at indexes 1 to 4 and 6, the positions parseOnLogin reads.
        val header = ":put (${quoted(",${config.expMode},${config.price},${config.validity},${config.sPrice},,${config.lock},")});"
        // With no expiry and no MAC lock there is nothing to run, so only the header is returned.
        if (config.expMode == "0" && !config.lock.equals("Enable", ignoreCase = true)) return header

        val script = StringBuilder(header)
        // Errors unless exactly one user matches, then derives month and year from either clock
        // format: "jan/02/2024" gives jan and 2024 by position, while "2024-03-15" is detected by
        // the dash at index 4 and gives mar and 2024.
        script.append("""

{
# kawar-comment-v2
:local uid [/ip hotspot user find where name=${'$'}user];
:if ([:len ${'$'}uid] != 1) do={ :error "KAWAR: utilisateur introuvable"; };
:local original [/ip hotspot user get ${'$'}uid comment];
:local profile [/ip hotspot user get ${'$'}uid profile];
:local date [/system clock get date];
:local time [/system clock get time];
:local month [:pick ${'$'}date 0 3];
:local year [:pick ${'$'}date 7 11];
:if ([:pick ${'$'}date 4 5] = "-") do={
  :local months {"jan";"feb";"mar";"apr";"may";"jun";"jul";"aug";"sep";"oct";"nov";"dec"};
  :set month (${'$'}months->([:tonum [:pick ${'$'}date 5 7]] - 1));
  :set year [:pick ${'$'}date 0 4];
};
""")

        // Binds the user to the MAC address of the device that logged in.
        if (config.lock.equals("Enable", ignoreCase = true)) {
            script.append("""
:local mac ${'$'}"mac-address";
/ip hotspot user set ${'$'}uid mac-address=${'$'}mac;
""")
        }

        // A comment that starts with vc- or up-, that is empty, or that has the "|KC1:" marker but
        // no "|EX=" yet counts as a first login; only then is an expiry written, so later logins
        // leave the comment alone.
        if (config.expMode != "0") {
            script.append("""
:local structured ([:typeof [:find ${'$'}original "|KC1:"]] != "nil");
:local used ([:typeof [:find ${'$'}original "|EX="]] != "nil");
:if (([:pick ${'$'}original 0 3] = "vc-") or ([:pick ${'$'}original 0 3] = "up-") or ([:len ${'$'}original] = 0) or (${'$'}structured and (!${'$'}used))) do={
:local expiry "kawar-used";
""")

            // Without a validity the expiry stays "kawar-used". Otherwise a temporary scheduler
            // with interval=validity yields next-run as the expiry; an 8-char time gets today's
            // date, and a 15-char "mar/15 10:00:00" gets the current year, or the next year when
            // that date would fall before today. The result must split on a space and give a
            // nonzero date key, or the script errors.
            if (config.validity.isNotBlank()) {
                script.append(dateKeyFunction())
                script.append("""

:local sn ("kawar-exp-" . ${'$'}uid);
:if ([:len [/system scheduler find where name=${'$'}sn]] > 0) do={ :error "KAWAR: calcul expiration deja present"; };
/system scheduler add name=${'$'}sn start-date=${'$'}date start-time=${'$'}time interval=${quoted(config.validity)} on-event="" comment="kawar-expiry-calculation" policy=read,write,test disabled=no;
:delay 1s;
:local sid [/system scheduler find where name=${'$'}sn];
:local exp [/system scheduler get ${'$'}sid next-run];
/system scheduler remove ${'$'}sid;
:if ([:len ${'$'}exp] = 8) do={ :set exp (${'$'}date . " " . ${'$'}exp); };
:if ([:len ${'$'}exp] = 15) do={
  :local ed ([:pick ${'$'}exp 0 6] . "/" . ${'$'}year);
  :if ([${'$'}kawarDateKey value=${'$'}ed] < [${'$'}kawarDateKey value=${'$'}date]) do={
    :set ed ([:pick ${'$'}exp 0 6] . "/" . ([:tonum ${'$'}year] + 1));
  };
  :set exp (${'$'}ed . " " . [:pick ${'$'}exp 7 15]);
};
:local split [:find ${'$'}exp " "];
:if ([:typeof ${'$'}split] = "nil") do={ :error "KAWAR: expiration invalide"; };
:if ([${'$'}kawarDateKey value=[:pick ${'$'}exp 0 ${'$'}split]] = 0) do={ :error "KAWAR: date expiration invalide"; };
:set expiry ${'$'}exp;
""")
            }
            // Structured comments keep their text and gain "|EX=<expiry>"; any other comment is
            // replaced by the expiry itself.
            script.append("""
:if (${'$'}structured) do={
  :local usedComment (${'$'}original . "|EX=" . ${'$'}expiry);
""")
            // Recording modes also add the first-login stamp "|FL=<date>T<time>".
            if (config.expMode in setOf("remc", "ntfc")) {
                script.append("""
  :set usedComment (${'$'}usedComment . "|FL=" . ${'$'}date . "T" . ${'$'}time);
""")
            }
            script.append("""
  /ip hotspot user set ${'$'}uid comment=${'$'}usedComment;
} else={ /ip hotspot user set ${'$'}uid comment=${'$'}expiry; };
""")

            // Sale fields are joined with "-|-" in the order parseSaleScript expects; the original
            // comment goes last because it may itself contain "-|-", and the owner is the month
            // name plus year, e.g. "mar2024".
            if (config.expMode == "remc" || config.expMode == "ntfc") {
                script.append("""
/system script add name=(${'$'}date . "-|-" . ${'$'}time . "-|-" . ${'$'}user . "-|-" . ${quoted(config.price)} . "-|-" . ${'$'}"address" . "-|-" . ${'$'}"mac-address" . "-|-" . ${quoted(config.validity)} . "-|-" . ${'$'}profile . "-|-" . ${'$'}original) owner=(${'$'}month . ${'$'}year) comment="mikhmon" source=${'$'}date;
""")
            }
            // Closes the first-login condition opened above.
            script.append("};\n")
        }
        script.append("}")
        return script.toString()
    }
    
    /**
     * Returns an empty script when there is no expiry mode.
     */
    fun buildBgServiceScript(profileName: String, expMode: String): String {
        if (expMode == "0") return "" 

        // rem and remc delete the user; every other mode keeps the user but caps uptime at 1s and
        // ends its active session.
        val actionScript = if (expMode == "rem" || expMode == "remc") {
            "/ip hotspot active remove [find where user=${'$'}u]; /ip hotspot user remove ${'$'}i;"
        } else {
            "/ip hotspot user set ${'$'}i limit-uptime=1s; /ip hotspot active remove [find where user=${'$'}u];"
        }

        // Both patterns accept an optional trailing " N" or " X" marker; the hour range [0-2][0-9]
        // lets 29 through, so the generated script also requires the parsed time to be below 1d.
        val iso = quoted("^[0-9][0-9][0-9][0-9]-[0-9][0-9]-[0-9][0-9] [0-2][0-9]:[0-5][0-9]:[0-5][0-9]( [NX])?$")
        val legacy = quoted("^[a-z][a-z][a-z]/[0-9][0-9]/[0-9][0-9][0-9][0-9] [0-2][0-9]:[0-5][0-9]:[0-5][0-9]( [NX])?$")
        // The script errors when today's date key is 0. For each enabled user of the profile, it
        // reads the part after "|EX=" up to the next "|" (or the whole comment), strips the
        // marker, and treats the user as expired when the date key is earlier than today, or equal
        // with a time at or before now. " N" disables, " X" deletes, and no marker runs the mode's
        // action.
        return """{
${dateKeyFunction()}
:local date [/system clock get date];
:local today [${'$'}kawarDateKey value=${'$'}date];
:if (${'$'}today = 0) do={ :error "KAWAR: horloge invalide"; };
:local nowTime [:totime [/system clock get time]];
:foreach i in=[/ip hotspot user find where profile=${quoted(profileName)} and disabled=no and (comment~"EX=" or comment~$iso or comment~$legacy)] do={
  :local c [/ip hotspot user get ${'$'}i comment];
  :local ex [:find ${'$'}c "|EX="];
  :if ([:typeof ${'$'}ex] != "nil") do={
    :set c [:pick ${'$'}c (${'$'}ex + 4) [:len ${'$'}c]];
    :local end [:find ${'$'}c "|"];
    :if ([:typeof ${'$'}end] != "nil") do={ :set c [:pick ${'$'}c 0 ${'$'}end]; };
  };
  :if ((${'$'}c ~ $iso) or (${'$'}c ~ $legacy)) do={
    :local marker [:pick ${'$'}c ([:len ${'$'}c] - 2) [:len ${'$'}c]];
    :if ((${'$'}marker = " N") or (${'$'}marker = " X")) do={ :set c [:pick ${'$'}c 0 ([:len ${'$'}c] - 2)]; };
    :local split [:find ${'$'}c " "];
    :local expiryDate [${'$'}kawarDateKey value=[:pick ${'$'}c 0 ${'$'}split]];
    :local expiryTime [:totime [:pick ${'$'}c (${'$'}split + 1) [:len ${'$'}c]]];
    :if ((${'$'}expiryDate > 0) and ([:typeof ${'$'}expiryTime] = "time") and (${'$'}expiryTime < 1d)) do={
      :if ((${'$'}expiryDate < ${'$'}today) or ((${'$'}expiryDate = ${'$'}today) and (${'$'}expiryTime <= ${'$'}nowTime))) do={
        :local u [/ip hotspot user get ${'$'}i name];
        :if (${'$'}marker = " N") do={
          /ip hotspot user set ${'$'}i limit-uptime=1s disabled=yes; /ip hotspot active remove [find where user=${'$'}u];
        } else={
          :if (${'$'}marker = " X") do={ /ip hotspot active remove [find where user=${'$'}u]; /ip hotspot user remove ${'$'}i; } else={ $actionScript };
        };
      };
    };
  };
};
}"""
    }

    /**
     * Keeps an existing vc- or up- prefix; otherwise name equal to password gives "vc-", so "x"
     * becomes "vc-x" and an empty comment becomes just the prefix.
     */
    fun formatUserComment(name: String, pass: String, rawComment: String): String {
        val c = rawComment.trim()
        val prefix = if (name == pass) "vc-" else "up-"
        return if (c.startsWith("vc-") || c.startsWith("up-")) c else "$prefix$c"
    }

    fun formatBatchComment(userMode: String, batchId: Int, adComment: String): String {
        val prefix = if (userMode == "vc") "vc" else "up"
        // Batch ids are clamped, so 42 becomes "100" and 1200 becomes "999".
        val b = batchId.coerceIn(100, 999).toString().padStart(3, '0')
        val d = java.text.SimpleDateFormat("MM.dd.yy", java.util.Locale.US).format(Date())
        // Hyphens in the ad text become underscores so hyphens only separate the fields, e.g.
        // "vc-100-03.15.24-promo_a".
        val safeAd = adComment.trim().replace("-", "_")
        return if (safeAd.isNotEmpty()) "$prefix-$b-$d-$safeAd" else "$prefix-$b-$d"
    }

    /**
     * Returns null unless there are at least four fields, the first two parse as a date and time,
     * the user is not blank and the price is a finite non-negative number.
     */
    fun parseSaleScript(scriptName: String, scriptId: String = ""): SaleRecord? {
        // Surrounding quotes are dropped before splitting on "-|-".
        val t = scriptName.trim().removeSurrounding("\"").split("-|-")
        if (t.size < 4) return null
        if (!RouterOsDateTime.timestamp("${t[0]} ${t[1]}").let { it != null } || t[2].isBlank()) return null
        val price = t[3].toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 } ?: return null
        // Missing fields from index 4 to 7 become empty strings, and everything from index 8 is
        // rejoined so a comment containing "-|-" survives.
        return SaleRecord(t[0], t[1], t[2], price, t.getOrElse(4){""}, t.getOrElse(5){""}, t.getOrElse(6){""}, t.getOrElse(7){""}, t.drop(8).joinToString("-|-"), scriptName, scriptId)
    }

    /**
     * Null or blank scripts and scripts without a matching header give the defaults.
     */
    fun parseOnLogin(script: String?): OnLoginConfig {
        if (script.isNullOrBlank()) return OnLoginConfig()
        val match = ProfileEditor.header.find(script) ?: return OnLoginConfig()
        // Empty expMode or price fall back to "0", an sPrice that is not numeric becomes "0", and
        // an empty lock becomes "Disable".
        val values = match.groupValues[1].split(",")
        return OnLoginConfig(
            expMode = values.getOrNull(1)?.trim().orEmpty().ifEmpty { "0" },
            price = values.getOrNull(2)?.trim().orEmpty().ifEmpty { "0" },
            validity = values.getOrNull(3)?.trim().orEmpty(),
            sPrice = values.getOrNull(4)?.trim().orEmpty().takeIf { it.toDoubleOrNull() != null } ?: "0",
            lock = values.getOrNull(6)?.trim().orEmpty().ifEmpty { "Disable" }
        )
    }

    /**
     * A row matches by name, by the "mikhmon-bg-" name or by the monitor comment; duplicates by
     * ".id" count once, and two or more distinct matches throw IllegalArgumentException instead of
     * picking one.
     */
    fun selectMonitor(rows: List<Map<String, String>>, profile: String): Map<String, String>? {
        val candidates = rows.filter { row ->
            row["name"] in setOf(profile, "mikhmon-bg-$profile") ||
                row["comment"] == "Monitor Profile $profile"
        }.distinctBy { it[".id"] }
        require(candidates.size <= 1) { "Plusieurs moniteurs existent pour ce profil. Vérifiez-les avant modification." }
        return candidates.singleOrNull()
    }


    /**
     * Defines kawarDateKey, which turns "2024-02-29" or "feb/29/2024" into 20240229 and returns 0
     * for anything malformed or impossible, such as "feb/29/2023" or a year before 1970, so
     * callers test for 0.
     */
    private fun dateKeyFunction(): String = """
:local kawarDateKey do={
  :local v ${'$'}value;
  :local y ""; :local m ""; :local day "";
  :if (([:len ${'$'}v] = 10) and ([:pick ${'$'}v 4 5] = "-") and ([:pick ${'$'}v 7 8] = "-")) do={
    :set y [:pick ${'$'}v 0 4]; :set m [:pick ${'$'}v 5 7]; :set day [:pick ${'$'}v 8 10];
  } else={
    :if (([:len ${'$'}v] != 11) or ([:pick ${'$'}v 3 4] != "/") or ([:pick ${'$'}v 6 7] != "/")) do={ :return 0; };
    :local months {"jan";"feb";"mar";"apr";"may";"jun";"jul";"aug";"sep";"oct";"nov";"dec"};
    :local n 0;
    :for j from=0 to=11 do={ :if ([:pick ${'$'}v 0 3] = (${'$'}months->${'$'}j)) do={ :set n (${'$'}j + 1); }; };
    :if (${'$'}n = 0) do={ :return 0; };
    :set m ${'$'}n; :set y [:pick ${'$'}v 7 11]; :set day [:pick ${'$'}v 4 6];
  };
  :local yn [:tonum ${'$'}y]; :local mn [:tonum ${'$'}m]; :local dn [:tonum ${'$'}day];
  :if (([:typeof ${'$'}yn] != "num") or ([:typeof ${'$'}mn] != "num") or ([:typeof ${'$'}dn] != "num")) do={ :return 0; };
  :if ((${'$'}yn < 1970) or (${'$'}mn < 1) or (${'$'}mn > 12) or (${'$'}dn < 1) or (${'$'}dn > 31)) do={ :return 0; };
  :local days {31;28;31;30;31;30;31;31;30;31;30;31};
  :local maxDay (${'$'}days->(${'$'}mn - 1));
  :if ((${'$'}mn = 2) and ((${'$'}yn % 4) = 0) and (((${'$'}yn % 100) != 0) or ((${'$'}yn % 400) = 0))) do={ :set maxDay 29; };
  :if (${'$'}dn > ${'$'}maxDay) do={ :return 0; };
  :return ((${'$'}yn * 10000) + (${'$'}mn * 100) + ${'$'}dn);
};
""".trimIndent()

    /**
     * Backslashes are escaped first so the escapes added afterwards are not doubled; "$" is
     * escaped so RouterOS does not expand it, and a"b becomes "a\"b".
     */
    private fun quoted(s: String): String {
        val escaped = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("\r", "\\r").replace("\n", "\\n")
        return "\"$escaped\""
    }
    /**
     * Formats as month then year, e.g. March 2024 gives "032024".
     */
    fun getMonthYearOwner(date: Date = Date()): String = java.text.SimpleDateFormat("MMyyyy", java.util.Locale.US).format(date)
}

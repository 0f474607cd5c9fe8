/*
 * Builds the on-login router script for a hotspot user profile from an OnLoginConfig. The script
 * always begins with a :put line of comma-separated metadata. When expMode is "0" and lock is not
 * "Enable", that line is the whole script. Otherwise a block follows that looks up the logged-in
 * user, requires a YYYY-MM-DD clock date and may bind the MAC address. For expiry modes it also
 * creates a temporary scheduler entry, turns that entry's next-run into YYYY-MM-DD hh:mm:ss and
 * stores the result as the user comment. Every config value placed inside a script string passes
 * through quote.
 */
package com.example.mikhmon

object IsoRouterScripts {
    /**
     * Backslashes are escaped first, then quotes, dollar signs (which would start variable
     * substitution) and line breaks; for example a"$b becomes "a\"\$b".
     */
    private fun quote(s: String): String =
        "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("\n", "\\n").replace("\r", "\\r") + "\""

    // On-login script: metadata line, then optional MAC lock and expiry calculation.
    fun onLogin(c: MikhmonScripts.OnLoginConfig): String {
        // Field order is empty, expMode, price, validity, sPrice, empty, lock, empty; for example
        // rem, 1000, 1d, 1500 and Disable give ",rem,1000,1d,1500,,Disable,".
        val short = ":put (${quote(",${c.expMode},${c.price},${c.validity},${c.sPrice},,${c.lock},")});"
        if (c.expMode == "0" && c.lock != "Enable") return short
        return buildString {
            appendLine(short); appendLine()
            append("""{
# novanet-iso-v3
:local uid [/ip hotspot user find where name=${'$'}user];
:if ([:len ${'$'}uid] != 1) do={ :error "Hotspot user not found"; };
:local comment [/ip hotspot user get ${'$'}uid comment];
:local profile [/ip hotspot user get ${'$'}uid profile];
:local date [/system clock get date];
:local time [/system clock get time];
:if (([:len ${'$'}date] != 10) or ([:pick ${'$'}date 4 5] != "-") or ([:pick ${'$'}date 7 8] != "-")) do={ :error "ISO clock required; save profile for this RouterOS version"; };
:local year [:pick ${'$'}date 0 4];
:local month [:pick ${'$'}date 5 7];
""")
            // The MAC binding is written before the expiry part, so it applies on every login that
            // reaches the block, even one whose comment already holds a date.
            if (c.lock == "Enable") append("""
:local mac ${'$'}"mac-address";
/ip hotspot user set ${'$'}uid mac-address=${'$'}mac;
""")
            // Only a user whose comment is empty, starts with vc or up, or holds |KC1: without
            // |EX= gets an expiry. A scheduler already named after the user would collide, so the
            // script stops instead.
            if (c.expMode != "0") {
                // next-run comes in three forms. hh:mm:ss (8 chars) gets today's date. MM-DD
                // hh:mm:ss (14 chars) gets the current year, or the next year if its month is
                // earlier. mon/dd hh:mm:ss (15 chars) has its month looked up by name; with the
                // current month at 12, "jan/05 12:00:00" gives position 0, month "01" and the next
                // year. Anything that is not 19 chars in ISO form stops the script before the
                // comment is set.
                append("""
:local oldStock (([:typeof [:find ${'$'}comment "|KC1:"]] != "nil") and ([:typeof [:find ${'$'}comment "|EX="]] = "nil"));
:if (([:len ${'$'}comment] = 0) or ([:pick ${'$'}comment 0 2] = "vc") or ([:pick ${'$'}comment 0 2] = "up") or ${'$'}oldStock) do={
  :if ([:len [/system scheduler find where name=${'$'}user]] > 0) do={ :error "Expiry calculation already present; inspect scheduler before retry"; };
  /system scheduler add name=${'$'}user start-date=${'$'}date start-time=${'$'}time interval=${quote(c.validity)} on-event="" policy=read,write,test disabled=no comment="hotspot-expiry-calculation";
  :do {
    :delay 5s;
    :local sid [/system scheduler find where name=${'$'}user];
    :local exp [/system scheduler get ${'$'}sid next-run];
    :if ([:len ${'$'}exp] = 8) do={ :set exp (${'$'}date . " " . ${'$'}exp); };
    :if (([:len ${'$'}exp] = 14) and ([:pick ${'$'}exp 2 3] = "-")) do={
      :local nextYear [:tonum ${'$'}year];
      :if ([:tonum [:pick ${'$'}exp 0 2]] < [:tonum ${'$'}month]) do={ :set nextYear (${'$'}nextYear + 1); };
      :set exp (${'$'}nextYear . "-" . ${'$'}exp);
    };
    :if ([:len ${'$'}exp] = 15) do={
      :local names "janfebmaraprmayjunjulaugsepoctnovdec";
      :local pos [:find ${'$'}names [:pick ${'$'}exp 0 3]];
      :if ([:typeof ${'$'}pos] = "nil") do={ :error "Unknown next-run month"; };
      :local number ((${'$'}pos / 3) + 1);
      :local mm [:tostr ${'$'}number]; :if (${'$'}number < 10) do={ :set mm ("0" . ${'$'}mm); };
      :local nextYear [:tonum ${'$'}year];
      :if (${'$'}number < [:tonum ${'$'}month]) do={ :set nextYear (${'$'}nextYear + 1); };
      :set exp (${'$'}nextYear . "-" . ${'$'}mm . "-" . [:pick ${'$'}exp 4 6] . " " . [:pick ${'$'}exp 7 15]);
    };
    :if (([:len ${'$'}exp] != 19) or ([:pick ${'$'}exp 4 5] != "-") or ([:pick ${'$'}exp 7 8] != "-") or ([:pick ${'$'}exp 10 11] != " ")) do={ :error "Invalid ISO expiry; ticket unchanged"; };
    /ip hotspot user set ${'$'}uid comment=${'$'}exp;
""")
                // For remc and ntfc a sales record is added as a script. Its name joins date,
                // time, user, price, address, MAC, validity, profile and the comment read before
                // the update with "-|-", its owner is month followed by year, and its source is
                // the date.
                if (c.expMode in setOf("remc", "ntfc")) append("""
    :local mac ${'$'}"mac-address";
    /system script add name=(${'$'}date . "-|-" . ${'$'}time . "-|-" . ${'$'}user . "-|-" . ${quote(c.price)} . "-|-" . ${'$'}address . "-|-" . ${'$'}mac . "-|-" . ${quote(c.validity)} . "-|-" . ${'$'}profile . "-|-" . ${'$'}comment) owner=(${'$'}month . ${'$'}year) source=${'$'}date comment="mikhmon";
""")
                // On success the temporary scheduler is removed after a second delay. Any error
                // inside the :do removes the user's expiry scheduler and fails the login script.
                append("""
    :delay 5s;
    /system scheduler remove ${'$'}sid;
  } on-error={
    /system scheduler remove [find where name=${'$'}user and comment="hotspot-expiry-calculation"];
    :error "Expiry or report write failed; inspect user and selling report";
  };
};
""")
            }
            // Closes the outer brace that opened the block after the metadata line.
            append("\n}")
        }
    }
}

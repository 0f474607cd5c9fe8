/*
 * Orders sale records newest first by parsing each record's date and time joined with a space; a
 * timestamp that fails to parse counts as 0, so that record sorts last.
 */
package com.example.mikrotik

import com.example.mikhmon.MikhmonScripts
import com.example.mikhmon.RouterOsDateTime

internal class SaleRecordTimestampDesc : Comparator<MikhmonScripts.SaleRecord> {
    override fun compare(
        a: MikhmonScripts.SaleRecord,
        b: MikhmonScripts.SaleRecord,
    ): Int = compareValues(
        RouterOsDateTime.timestamp("${b.date} ${b.time}") ?: 0L,
        RouterOsDateTime.timestamp("${a.date} ${a.time}") ?: 0L,
    )
}

package com.example.mikhmon

import com.example.templates.TicketVisualDesign
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VoucherTemplatesTest {
    private val item = VoucherTemplates.VoucherItem(7, "ab<1", "pw9", "up", "1JOUR", "300", "1d", "2h", "1073741824", currency = "FCFA", pointName = "Kiosque")

    @Test
    fun rendersTheTicketsOwnValuesAndCredentialsBlock() {
        val template = "<?= \$hotspotname ?>|\$username|\$password|\$price \$currency|\$timelimit|\$datalimit|\$pointtag|\$dnsname|\$unknown" +
            "<!--kw:vc-->CODE<!--/kw:vc--><!--kw:up-->USER<!--/kw:up-->"
        assertEquals("Wifi|ab&lt;1|pw9|300 FCFA|2 heures|1 Go|Kiosque|hs.local|\$unknown<!--kw:up-->USER<!--/kw:up-->",
            VoucherTemplates.renderVoucher(template, item, "Wifi", "hs.local"))
        assertEquals("<!--kw:vc-->CODE<!--/kw:vc-->", VoucherTemplates.renderVoucher(template.substringAfter("unknown"), item.copy(usermode = "vc"), null, null))
        assertEquals("Illimité", VoucherTemplates.displayTimeLimit(""))
    }

    @Test
    fun templatesAreCheckedAndGridDesignsPrintInSheets() {
        assertNull(VoucherTemplates.templateError(TicketVisualDesign().html()))
        assertNotNull(VoucherTemplates.templateError("<?php echo 1; ?>"))
        assertNotNull(VoucherTemplates.templateError("<?= \$secret ?>"))
        assertNotNull(VoucherTemplates.templateError("  "))

        val grid = TicketVisualDesign(grid = "4x10")
        val page = VoucherTemplates.printableTemplateHtml(grid.html(), List(45) { item.copy(num = it + 1) }, "FCFA", paper = grid.paper)
        assertEquals(2, Regex("<div class=\"sheet\">").findAll(page).count())
        assertTrue(page.contains("grid-template-columns:repeat(4, 1fr); grid-template-rows:repeat(10, 1fr);"))
        assertFalse(page.contains("\$username"))
    }
}

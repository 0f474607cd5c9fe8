/*
 * Turns a JSON document into invoice HTML and exports it as a PDF named after the document id.
 * Being a no-argument function, an instance can be passed directly as a click handler.
 */
package com.example.ui.screens

import android.content.Context
import android.util.Base64
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import com.example.R
import com.example.data.CentralSnapshot
import com.example.util.SubscriptionInvoice
import com.example.util.VoucherExporter
import org.json.JSONObject

internal class AccountServicesDocumentAction(
    private val scope: RowScope,
    private val document: JSONObject,
    private val snapshot: CentralSnapshot?,
    private val context: Context,
    private val result: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        runCatching {
            // A failure to read the logo is swallowed, so the invoice is still produced without a
            // logo. When it is read, the image is embedded as a base64 PNG data URI.
            val logo = runCatching { context.resources.openRawResource(R.drawable.kawar_brand_logo).use { it.readBytes() } }.getOrNull()
                ?.let { "data:image/png;base64," + Base64.encodeToString(it, Base64.NO_WRAP) }
            // Any failure in the export is caught below and shown in result, for example a null
            // snapshot or a document without an "id" key.
            VoucherExporter.exportHtmlPdf(
                context,
                SubscriptionInvoice.html(
                    document,
                    snapshot!!.uid,
                    snapshot.settings.optString("supportPhone"),
                    logo
                ),
                "Facture-${document.getString("id")}"
            )
        }.onFailure { result.value = "Document indisponible : ${it.message}" }
    }
}

/*
 * Renders one subscription invoice JSON record as a self-contained HTML page with inline CSS, laid
 * out for A4 printing. The html function first checks the record's uid against the caller's owner
 * uid. It then derives the status text, badge class, logo markup, contact strings and payment
 * note, and interpolates them into one template. JSON text values reach the page through
 * htmlValue, which truncates and escapes them; dates go through htmlDate and amounts through
 * htmlCfa. A status of "paid" switches the title, stamp, dates, total label, note and footer,
 * while "pending" versus any other status only changes the badge.
 */
package com.example.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Facture pro forma ou reçu d'abonnement, rendu en page HTML A4 autonome :
 * dates au format français long et montants en « F CFA ».
 */
object SubscriptionInvoice {

    /**
     * Ampersand is replaced first, so entities produced by the later replacements are not escaped
     * again: "<" becomes "&lt;", not "&amp;lt;". Both quote kinds are covered, so the result is
     * usable inside attribute values as well as text.
     */
    private fun String.html(): String = replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")
        .replace("'", "&#39;")

    /**
     * Throws instead of rendering when uid or amountCfa is missing, when uid differs from
     * ownerUid, or when the amount is negative.
     */
    fun html(
        invoice: JSONObject,
        /** Locataire connecté : une facture ne se lit que pour son propriétaire. */
        ownerUid: String,
        support: String,
        /** Logo fourni en data:image/png;base64,… ; sinon repli texte. */
        logoDataUri: String? = null,
    ): String {
        // getString throws a JSONException when uid is absent, and a mismatch raises an
        // IllegalArgumentException carrying the message.
        require(invoice.getString("uid") == ownerUid) { "Ce document ne correspond pas à ce compte." }
        // Exact, case-sensitive match; every other status, including a missing one, renders as an
        // unpaid pro forma.
        val paid = invoice.optString("status") == "paid"
        // Zero is accepted; a missing or non-numeric amount makes getLong throw.
        val amount = invoice.getLong("amountCfa").also { require(it >= 0) }
        // optInt gives 0 for a missing key, and the floor turns that into 1 in the MikroTik
        // column; 3 stays 3.
        val roteurs = invoice.optInt("routerLimit").coerceAtLeast(1)
        // Null when the key is absent or holds JSON null, in which case the unit price column
        // shows a dash.
        val unitaire = invoice.takeIf { it.has("unitPriceCfa") && !it.isNull("unitPriceCfa") }
            ?.optLong("unitPriceCfa")
        // Same three-way test as badge below, so label and colour always agree.
        val statut = when {
            paid -> "PAYÉ"
            invoice.optString("status") == "pending" -> "EN VÉRIFICATION"
            else -> "À RÉGLER"
        }
        // These values must match the CSS classes .badge.paid, .badge.pending and .badge.due in
        // the template.
        val badge = when {
            paid -> "paid"
            invoice.optString("status") == "pending" -> "pending"
            else -> "due"
        }
        // Only a PNG data URI shorter than 2,000,000 characters is embedded, and it is escaped
        // because it sits in an attribute. Null or any other value falls back to a text mark
        // styled by the .mark class.
        val logo = logoDataUri
            ?.takeIf { it.startsWith("data:image/png;base64,") && it.length < 2_000_000 }
            ?.let {
                """<img class="logo" src="${it.html()}" alt="NOVALINK+">"""
            } ?: """<div class="logo mark">N+</div>"""
        // A blank support number leaves both the issuer card and the footer without a contact
        // line.
        val contact = support.takeIf { it.isNotBlank() }
            ?.let { "WhatsApp : ${it.html()}" } ?: ""
        // Short form for the payment steps: support "X" becomes " (X)", and blank support becomes
        // empty.
        val contactShort = support.takeIf { it.isNotBlank() }?.let { " (${it.html()})" } ?: ""
        // Paid records get a confirmation note; all others get the three-step payment
        // instructions, which embed contactShort.
        val paiement = if (paid) {
            """<div class="note ok"><b>Paiement validé.</b> Votre statut PRO et sa date de fin sont visibles dans « Mon abonnement ». Merci pour votre confiance.</div>"""
        } else {
            """<div class="note"><b>Comment régler ?</b><ol><li>Écrivez-nous sur WhatsApp$contactShort en indiquant la référence de cette facture.</li><li>Effectuez le paiement et envoyez-nous votre reçu.</li><li>Touchez « J'ai payé » dans l'application : nous activons votre accès dès la vérification du paiement.</li></ol>Ce document présente le montant de votre abonnement ; il ne constitue pas une preuve de paiement.</div>"""
        }
        // trimIndent removes the common indentation of the raw string. The line description picks
        // one case: addon true shows addRouters and months, otherwise months above 0 shows months
        // and durationDays, otherwise only durationDays. Missing numbers print as 0, and a blank
        // customerName shows "Abonné".
        return """
<!doctype html><html lang="fr"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<title>${if (paid) "Reçu de règlement" else "Facture pro forma"} ${invoice.htmlValue("id")}</title>
<style>
@page{size:A4;margin:0}
*{box-sizing:border-box;-webkit-print-color-adjust:exact;print-color-adjust:exact}
body{margin:0;font:13px/1.55 "Segoe UI",Roboto,Helvetica,Arial,sans-serif;color:#13233A;background:#fff}
.page{width:210mm;min-height:297mm;padding:0 0 18mm;position:relative;overflow:hidden}
.top{background:linear-gradient(120deg,#061024 0%,#0A1C3E 55%,#0052D4 100%);color:#fff;padding:14mm 16mm 12mm;position:relative}
.top:after{content:"";position:absolute;left:0;right:0;bottom:0;height:5px;background:linear-gradient(90deg,#0052D4,#00A3FF,#00C853)}
.row{display:flex;justify-content:space-between;align-items:flex-start;gap:18px}
.brand{display:flex;align-items:center;gap:14px}
.logo{width:64px;height:64px;border-radius:16px;background:#fff;object-fit:contain;padding:4px}
.mark{display:flex;align-items:center;justify-content:center;font-weight:800;font-size:24px;color:#0052D4}
.name{font-size:22px;font-weight:800;letter-spacing:1.5px}
.slogan{font-size:11px;letter-spacing:2px;text-transform:uppercase;color:#7FD3FF}
.doc{text-align:right}
.doc h1{margin:0;font-size:26px;font-weight:800;letter-spacing:.5px}
.doc .ref{font-size:12px;color:#B9CCE6;margin-top:2px}
.badge{display:inline-block;margin-top:10px;padding:5px 14px;border-radius:999px;font-weight:800;font-size:11px;letter-spacing:1.5px}
.badge.paid{background:#00C853;color:#04210F}.badge.pending{background:#FBBF24;color:#3A2600}.badge.due{background:#fff;color:#0052D4}
.content{padding:10mm 16mm 0}
.cards{display:grid;grid-template-columns:1fr 1fr 1fr;gap:10px}
.card{border:1px solid #DCE5F0;border-radius:12px;padding:12px 14px;background:#F7FAFD}
.label{font-size:10px;font-weight:700;letter-spacing:1.6px;text-transform:uppercase;color:#5B6B82;margin-bottom:4px}
.strong{font-weight:700;font-size:14px;overflow-wrap:anywhere}
.muted{color:#5B6B82;overflow-wrap:anywhere}
table{width:100%;border-collapse:separate;border-spacing:0;margin-top:9mm;border:1px solid #DCE5F0;border-radius:12px;overflow:hidden}
th{background:#0A1C3E;color:#fff;text-align:left;font-size:11px;letter-spacing:1px;text-transform:uppercase;padding:11px 14px}
td{padding:14px;border-top:1px solid #E6EDF5;vertical-align:top}
.r{text-align:right}.c{text-align:center}
.item{font-weight:700;font-size:14px}
.totals{display:flex;justify-content:flex-end;margin-top:7mm}
.box{min-width:78mm;border-radius:14px;overflow:hidden;border:1px solid #DCE5F0}
.box .line{display:flex;justify-content:space-between;padding:9px 16px;background:#F7FAFD}
.box .grand{display:flex;justify-content:space-between;align-items:center;padding:14px 16px;background:linear-gradient(90deg,#0052D4,#00A3FF);color:#fff}
.box .grand strong{font-size:22px;font-weight:800}
.note{margin-top:8mm;border-left:4px solid #00A3FF;background:#F1F8FF;border-radius:8px;padding:12px 16px}
.note.ok{border-color:#00C853;background:#EFFBF3}
.note ol{margin:6px 0 0 18px;padding:0}
.stamp{position:absolute;left:24mm;top:140mm;transform:rotate(-14deg);border:4px solid #00A84A;color:#00A84A;border-radius:14px;
padding:8px 22px;font-size:34px;font-weight:900;letter-spacing:6px;opacity:.85}
footer{position:absolute;left:16mm;right:16mm;bottom:10mm;border-top:1px solid #DCE5F0;padding-top:8px;font-size:10.5px;color:#5B6B82;display:flex;justify-content:space-between;gap:12px}
footer .r{white-space:nowrap}
tr{break-inside:avoid}
</style></head><body><div class="page">
<div class="top"><div class="row">
<div class="brand">$logo<div><div class="name">NOVALINK+</div><div class="slogan">Votre monde, mieux connecté</div></div></div>
<div class="doc"><h1>${if (paid) "Reçu de règlement" else "Facture pro forma"}</h1><div class="ref">N° ${invoice.htmlValue("id")}</div><span class="badge $badge">$statut</span></div>
</div></div>
${if (paid) """<div class="stamp">PAYÉ</div>""" else ""}
<div class="content">
<div class="cards">
<div class="card"><div class="label">Émetteur</div><div class="strong">NOVALINK+</div><div class="muted">Zinder · Niger<br>$contact</div></div>
<div class="card"><div class="label">Client</div><div class="strong">${invoice.htmlValue("customerName").ifBlank { "Abonné" }}</div><div class="muted">${invoice.htmlValue("email")}</div></div>
<div class="card"><div class="label">Dates</div><div class="muted">Émise le <b>${invoice.htmlDate("issuedAt")}</b>${if (paid) "<br>Réglée le <b>${invoice.htmlDate("paidAt")}</b>" else ""}</div></div>
</div>
<table><thead><tr><th>Désignation</th><th class="c">MikroTik</th><th class="r">Prix unitaire</th><th class="r">Montant</th></tr></thead>
<tbody><tr>
<td><div class="item">Abonnement ${invoice.htmlValue("planName")}</div><div class="muted">${if (invoice.optBoolean("addon")) "Ajout de ${invoice.optInt("addRouters")} MikroTik jusqu'à la fin de l'abonnement (${invoice.optInt("months")} mois restants)" else if (invoice.optInt("months") > 0) "Durée : ${invoice.optInt("months")} mois (${invoice.optInt("durationDays")} jours)" else "Durée : ${invoice.optInt("durationDays")} jours"} · Application NOVALINK+</div></td>
<td class="c">$roteurs</td>
<td class="r">${unitaire?.htmlCfa() ?: "—"}</td>
<td class="r"><b>${amount.htmlCfa()}</b></td>
</tr></tbody></table>
<div class="totals"><div class="box">
<div class="line"><span>Sous-total</span><span>${amount.htmlCfa()}</span></div>
<div class="line"><span>Taxes</span><span>Non applicables</span></div>
<div class="grand"><span>${if (paid) "Montant réglé" else "Total à régler"}</span><strong>${amount.htmlCfa()}</strong></div>
</div></div>
$paiement
</div>
<footer><span>Référence ${invoice.htmlValue("id")} · Devise XOF<br>${if (paid) "Reçu établi à partir de la validation enregistrée dans votre compte." else "Pro forma : document non fiscal."} Aucune taxe ou immatriculation non renseignée n'est ajoutée.</span><span class="r">NOVALINK+<br>$contact</span></footer>
</div></body></html>
""".trimIndent()
    }

    /**
     * A missing key gives an empty string. The 300-character cut is made before escaping, so the
     * escaped output can be longer, for example 300 ampersands become 1,500 characters.
     */
    private fun JSONObject.htmlValue(key: String): String =
        optString(key).take(300).html()

    /**
     * The value is read as epoch milliseconds; zero, negative or missing values show a dash. A new
     * formatter is built on each call and uses French month names and the JVM default time zone.
     */
    private fun JSONObject.htmlDate(key: String): String =
        if (optLong(key) > 0) SimpleDateFormat("dd MMMM yyyy", Locale.FRANCE).format(Date(getLong(key))) else "—"

    private fun Long.htmlCfa(): String {
        // Number formatting is delegated to SalesReportExport.amount on the Double value, and the
        // currency suffix is appended after it.
        return "${SalesReportExport.amount(toDouble())} F CFA"
    }
}

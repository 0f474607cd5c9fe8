package com.example.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.AppUpdateInfo
import com.example.data.CentralRepository
import com.example.data.CentralSnapshot
import com.example.ui.components.KawarButton
import com.example.ui.components.KawarOutlinedButton
import com.example.ui.components.KawarTextField
import com.example.ui.i18n.tr
import com.example.ui.theme.kawarBg
import com.example.ui.theme.kawarSignal
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary
import com.example.ui.theme.kawarWarning
import com.example.util.KawarLinks
import com.example.util.SalesReportExport
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * "Mon abonnement & forfaits": rights and plan, the trial, plan and router orders paid through
 * WhatsApp, payment reports, invoices as PDF, coupon and referral, and the VPN option.
 */
@Composable
fun AccountServicesScreen(repository: CentralRepository, snapshot: CentralSnapshot?, onRefresh: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val result = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val selectedPlanId = remember { mutableStateOf<String?>(null) }
    val months = remember { mutableIntStateOf(1) }
    val routers = remember { mutableIntStateOf(1) }
    val addon = remember { mutableIntStateOf(1) }
    val orderPlan = remember { mutableStateOf<JSONObject?>(null) }
    val payPlan = remember { mutableStateOf<JSONObject?>(null) }
    val payments = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val coupon = remember { mutableStateOf("") }
    val sponsor = remember { mutableStateOf("") }

    LaunchedEffect(Unit) { runCatching { payments.value = repository.paymentHistory() } }

    // Each job clears busy itself, whatever its outcome.
    fun run(job: suspend () -> Unit) {
        busy.value = true
        result.value = null
        scope.launch { job() }
    }

    if (snapshot == null) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
        return
    }
    val rights = snapshot.rights
    val plans = snapshot.items("plans")
    val cheapestId = plans.minByOrNull { it.optLong("priceCfa") }?.optString("id")
    val invoice = snapshot.billing

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(kawarBg).testTag("subscription"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            val ends = SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(Date(rights.optLong("endsAt")))
            KawarHeroHeader(
                "KAWAR CONNECT+ · " + tr("Abonnement"),
                tr(if (rights.optString("kind") == "trial") "Essai gratuit" else "Mon forfait"),
                if (snapshot.active) tr("Actif jusqu'au") + " $ends · ${rights.optInt("routerLimit")} MikroTik" else tr("Aucun abonnement actif"),
                alert = !snapshot.active,
            ) {
                KawarOutlinedButton(onClick = onRefresh, content = refreshRightsLabel)
                // A fresh account has never had a trial; the server refuses a second one.
                if (!snapshot.active && rights.optString("kind") == "none") {
                    KawarButton(
                        onClick = { run { AccountServicesStartTrial(repository, onRefresh, result, busy).run() } },
                        enabled = !busy.value,
                        content = startTrialLabel,
                    )
                }
            }
        }
        // Under the header, so the outcome of the last action stays in sight.
        result.value?.let { item { Text(tr(it), color = kawarSignal) } }
        item(content = trialNoteItem)
        if (plans.isEmpty()) item(content = noPlanItem)
        else item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(plans.size, contentType = ClassicOrderBContentType(ClassicNullKey, plans)) {
                    ClassicOrderBItem(plans, selectedPlanId, cheapestId, it)
                }
            }
        }
        plans.firstOrNull { it.optString("id") == selectedPlanId.value }?.let { plan ->
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Stepper(tr("Mois"), months, 1..12)
                    Stepper("MikroTik", routers, 1..50)
                    Text(
                        tr("Total :") + " " + SalesReportExport.amount((plan.optLong("priceCfa") * months.intValue * routers.intValue).toDouble()) + " F CFA",
                        color = kawarTextPrimary, fontWeight = FontWeight.Bold,
                    )
                    KawarButton(
                        onClick = { run { AccountServicesPlanRequest(repository, plan, months.intValue, routers.intValue, onRefresh, invoice, snapshot, context, result, busy).run() } },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) { confirmOrderLabel() }
                }
            }
        }
        // A plan with an invoice awaiting payment: pay it through WhatsApp, then report the payment.
        plans.filter { it.optString("invoiceId").isNotBlank() }.forEach { plan ->
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(tr("Facture en attente") + " · ${plan.optString("invoiceId")} · ${plan.optString("name")}", color = kawarWarning, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        KawarOutlinedButton(onClick = { orderPlan.value = plan }, enabled = !busy.value, content = payWhatsAppLabel)
                        KawarButton(onClick = { payPlan.value = plan }, enabled = !busy.value, content = paidLabel)
                    }
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(tr("Routeurs supplémentaires"), color = kawarTextSecondary, fontWeight = FontWeight.Bold)
                Stepper("MikroTik", addon, 1..50)
                KawarOutlinedButton(
                    onClick = { run { AccountServicesAddonRequest(repository, addon.intValue, onRefresh, invoice, snapshot, context, result, busy).run() } },
                    enabled = !busy.value,
                    content = orderAddonLabel,
                )
            }
        }
        if (payments.value.isNotEmpty()) {
            item(content = paymentRequestsTitle)
            items(payments.value.size) { PaymentSummaryItem(payments.value).invoke(this, it) }
        }
        val documents = snapshot.items("invoices")
        items(documents.size) { AccountServicesItemContent(documents, context, snapshot, result, kawarSignal).invoke(this, it) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                KawarTextField(
                    coupon.value, { coupon.value = it.take(40) }, Modifier.fillMaxWidth(),
                    label = couponLabel, placeholder = couponPlaceholder, leadingIcon = couponIcon, singleLine = true,
                )
                KawarButton(
                    onClick = { run { reward(result, busy) { redeemRewardsCoupon(repository, coupon) } } },
                    enabled = !busy.value && coupon.value.isNotBlank(),
                    content = redeemCouponLabel,
                )
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val code = snapshot.member.optString("referralCode")
                Text(tr("Mon code de parrainage :") + " $code", color = kawarTextPrimary, fontWeight = FontWeight.Bold)
                KawarOutlinedButton(onClick = { shareReferral(context, code) }, content = shareReferralLabel)
                KawarTextField(sponsor.value, { sponsor.value = it.take(40) }, Modifier.fillMaxWidth(), label = sponsorCodeLabel, singleLine = true)
                KawarButton(
                    onClick = { run { reward(result, busy) { claimRewardsReferral(repository, sponsor) } } },
                    enabled = !busy.value && sponsor.value.isNotBlank(),
                    content = claimReferralLabel,
                )
            }
        }
        item { VpnSubscriptionBlock(repository, snapshot, kawarSignal) }
    }

    orderPlan.value?.let { plan ->
        AlertDialog(
            onDismissRequest = { orderPlan.value = null },
            title = confirmOrderLabel,
            text = { Text("${plan.optString("name")} · " + SalesReportExport.amount(plan.optLong("priceCfa").toDouble()) + " F CFA") },
            confirmButton = {
                KawarButton(
                    onClick = { run { sendInvoiceViaWhatsApp(repository, plan, onRefresh, orderPlan, invoice, snapshot, context, result, busy) } },
                    enabled = !busy.value,
                    content = payWhatsAppLabel,
                )
            },
            dismissButton = { TextButton(onClick = { orderPlan.value = null }, content = cancelButtonLabel) },
        )
    }
    payPlan.value?.let { plan ->
        AlertDialog(
            onDismissRequest = { payPlan.value = null },
            title = confirmPaymentLabel,
            text = { Text(tr("Nous vérifions votre paiement, puis votre forfait est activé.")) },
            confirmButton = {
                KawarButton(
                    onClick = { run { requestPaymentAndHistory(repository, plan, onRefresh, result, payPlan, payments, busy) } },
                    enabled = !busy.value,
                    content = paidLabel,
                )
            },
            dismissButton = { TextButton(onClick = { payPlan.value = null }, content = cancelButtonLabel) },
        )
    }
}

/** "Mises à jour de l'application": the published release, its changelog and the official download. */
@Composable
fun UpdatesScreen() {
    val context = LocalContext.current
    val update = remember { mutableStateOf<AppUpdateInfo?>(null) }
    val checked = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    LaunchedEffect(Unit) { checkForAppUpdate(context, update, checked, loading) }
    val info = update.value
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(kawarBg).testTag("updates"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(content = updatesTitleItem)
        when {
            loading.value -> item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            info == null -> item(content = noReleaseItem)
            else -> {
                item {
                    Text(
                        if (info.latestVersionCode > 31) tr("Nouvelle version disponible :") + " ${info.latestVersionName} (${info.latestVersionCode})"
                        else tr("Votre application est à jour."),
                        color = kawarTextPrimary, fontWeight = FontWeight.Bold,
                    )
                }
                val notes = info.releaseNotes
                items(notes.size, contentType = UpdatesItemContentType(UpdatesScreenContentType, notes)) { UpdatesItemContent(notes).invoke(this, it) }
                if (info.latestVersionCode > 31) item { KawarButton(onClick = { KawarLinks.open(context, info.apkUrl) }, content = openDownloadLabel) }
            }
        }
    }
}

@Composable
private fun Stepper(label: String, value: androidx.compose.runtime.MutableIntState, range: IntRange) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = kawarTextSecondary, modifier = Modifier.weight(1f))
        IconButton(onClick = { value.intValue = (value.intValue - 1).coerceIn(range) }, content = fewerIcon)
        Text("${value.intValue}", color = kawarTextPrimary, fontWeight = FontWeight.Bold)
        IconButton(onClick = { value.intValue = (value.intValue + 1).coerceIn(range) }, content = moreIcon)
    }
}

/** A coupon or referral reply: the server's message, or the refusal. */
private suspend fun reward(result: MutableState<String?>, busy: MutableState<Boolean>, call: suspend () -> JSONObject) {
    try {
        result.value = call().optString("message").ifBlank { "Code accepté." }
    } catch (e: Exception) {
        result.value = e.message
    } finally {
        busy.value = false
    }
}

// The share sheet is the host's.
private fun shareReferral(context: Context, code: String) {
    val text = "Rejoignez KAWAR CONNECT+ avec mon code de parrainage : $code"
    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * After an order: says the invoice is created and awaits payment, then opens WhatsApp to the
 * payment number ([invoice] holds the billing details) with the invoice to pay.
 */
internal fun contactWhatsApp(invoice: JSONObject, snapshot: CentralSnapshot, context: Context, result: MutableState<String?>, created: JSONObject?) {
    val order = created ?: return
    val amount = SalesReportExport.amount(order.optLong("amountCfa").toDouble())
    result.value = "Facture ${order.optString("id")} créée : $amount F CFA, en attente de votre paiement."
    val message = "Bonjour, je règle la facture ${order.optString("id")} (${order.optString("planName")}) de $amount F CFA pour le compte ${snapshot.member.optString("email")}."
    val number = invoice.optString("whatsapp").filter(Char::isDigit)
    KawarLinks.open(context, if (number.isEmpty()) KawarLinks.supportWhatsApp(message) else "https://wa.me/$number?text=${Uri.encode(message)}")
}

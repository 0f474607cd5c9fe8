package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.AppOptions
import com.example.data.SalesPoint
import com.example.mikhmon.MikhmonCodeGenerator
import com.example.mikhmon.MikhmonScripts
import com.example.ui.RouterReadStatus
import com.example.ui.components.KawarButton
import com.example.ui.components.KawarOutlinedButton
import com.example.ui.components.KawarSections
import com.example.ui.components.KawarSegmented
import com.example.ui.i18n.tr
import com.example.ui.theme.KawarBg
import com.example.ui.theme.KawarDanger
import com.example.ui.theme.KawarSurface
import com.example.ui.theme.KawarTextMuted
import com.example.ui.theme.KawarTextPrimary
import com.example.ui.theme.KawarTextSecondary

import kotlinx.coroutines.delay

@Composable
fun GenerateScreen(
    profiles: List<Map<String, String>>,
    options: AppOptions,
    onGenerate: (
        qty: Int,
        profile: String,
        userLen: Int,
        prefix: String,
        userCharset: String,
        codeMode: String,
        timeLimit: String,
        dataLimit: String,
        comment: String
    ) -> Unit,
    progress: Pair<Int, Int>? = null,
    statusText: String = "",
    generationErrorMessage: String? = null,
    onStop: () -> Unit = {},
    onStartOver: () -> Unit = {},
    pointsOfSale: List<SalesPoint> = emptyList(),
    selectedSalesPointId: String? = null,
    onSalesPointSelect: (String) -> Unit = {},
    activeReadStatuses: List<RouterReadStatus> = emptyList(),
    pendingCount: Int = 0,
    onResumePending: () -> Unit = {},
    noticeMessage: String = "",
    onBack: () -> Unit = {},
    onUnitPrice: (String) -> Unit = {},
    onPasswordLength: (Int) -> Unit = {},
    modifier: Modifier = Modifier,
    onPasswordCharset: (String) -> Unit = {},
) {
    // Quantity is held as text so the field can be empty or half typed. It is parsed only when
    // needed, and non-numbers count as 0.
    var qty by remember { mutableStateOf(options.defaultQty.toString()) }
    var codeMode by remember { mutableStateOf("vc") }

    // 2 longueurs séparées (user + password) au lieu d'1 commune
    var userLen by remember { mutableIntStateOf(options.defaultUserLength.coerceIn(3, 12)) }
    // The password length starts from the same default as the user length. Both are clamped to
    // 3..12, the range the − and + buttons also keep.
    var passLen by remember { mutableIntStateOf(options.defaultUserLength.coerceIn(3, 12)) }
    var prefix by remember { mutableStateOf("") }
    var userCharset by remember { mutableStateOf("mix") }
    var passCharset by remember { mutableStateOf("num") }

    // "default" is also the name a profile card uses when its map has no "name" entry, so such a
    // card shows as selected.
    var selectedProfile by remember { mutableStateOf(profiles.firstOrNull()?.get("name") ?: "default") }

    // Cleanup when profiles list changes
    LaunchedEffect(profiles) {
        // When the profile list changes and no longer holds the selected name, the first profile
        // is selected instead. With an empty list this falls back to "default".
        if (profiles.none { it["name"] == selectedProfile }) {
            selectedProfile = profiles.firstOrNull()?.get("name") ?: "default"
        }
    }

    var qrMode by remember { mutableStateOf("time") }
    var limitUptime by remember { mutableStateOf(options.defaultTimeLimit) }
    var dataUnitMenuOpen by remember { mutableStateOf(false) }
    var dataLimit by remember { mutableStateOf("") }
    var dataUnit by remember { mutableStateOf("Go") }
    var comment by remember { mutableStateOf("") }
    // Only the price override is saveable, so it alone is restored when the activity is recreated.
    // The other fields go back to their defaults.
    var priceOverride by rememberSaveable { mutableStateOf("") }
    var validationError by remember { mutableStateOf<String?>(null) }
    // The error message is the key, so each new error starts with the diagnostics collapsed.
    var showDiagnostics by remember(generationErrorMessage) { mutableStateOf(false) }
    var showTips by remember { mutableStateOf(false) }
    var salesPointMenuOpen by remember { mutableStateOf(false) }

    val isGenerating = progress != null

    // Seconds elapsed since the current generation started
    var elapsed by remember { mutableIntStateOf(0) }
    // The key is the only thing read inside the loop, and it is fixed for each run of the effect.
    // When generation ends, the running loop is cancelled and a new run resets the counter to 0
    // without looping. When generation starts again, counting restarts from 0, one tick per
    // second.
    LaunchedEffect(isGenerating) {
        elapsed = 0
        while (isGenerating) {
            delay(1000)
            elapsed++
        }
    }

    val selectedPkg = profiles.firstOrNull { it["name"] == selectedProfile }
    val selectedOnLoginDetails = MikhmonScripts.parseOnLogin(selectedPkg?.get("on-login"))

    // Sample code shown to the user, rebuilt whenever a code setting changes
    val preview = remember(prefix, userLen, passLen, userCharset, passCharset, codeMode) {
        val user = prefix + MikhmonCodeGenerator.randomString(MikhmonCodeGenerator.getCharset(userCharset), userLen)
        // "vc" means a single code. Any other mode shows "user / password", using the password's
        // own length and charset.
        if (codeMode != "vc") {
            user + " / " + MikhmonCodeGenerator.randomString(MikhmonCodeGenerator.getCharset(passCharset), passLen)
        } else {
            user
        }
    }

    // Unparseable quantity shows as 0 in the button label and makes the total 0 F.
    val quantity = qty.toIntOrNull() ?: 0
    // A typed price wins over the profile's price. A comma is read as a decimal point, so "1,5"
    // becomes 1.5. Blank or unparseable input counts as 0.0.
    val unitPrice = priceOverride.ifBlank { selectedOnLoginDetails.price }.replace(',', '.').toDoubleOrNull() ?: 0.0
    val section = KawarSections.generate

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(KawarBg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {

        Text(
            tr("Générer des tickets"),
            fontSize = 24.sp,
            fontWeight = FontWeight.Black,
            color = KawarTextPrimary,
        )

        // Resending pending batches is blocked while a generation runs, so two jobs never overlap
        // from this button.
        if (pendingCount > 0) {
            KawarOutlinedButton(
                onClick = onResumePending,
                modifier = Modifier.padding(top = 8.dp),
                enabled = !isGenerating,
            ) { Text("Renvoyer les lots en attente ($pendingCount)") }
        }

        // ── 1. FORFAIT ──
        SectionLabel("1", "Forfait")
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            profiles.forEach { pkg ->
                val name = pkg["name"] ?: "default"
                val details = MikhmonScripts.parseOnLogin(pkg["on-login"])
                val isSelected = name == selectedProfile
                val backgroundBrush = if (isSelected) {
                    Brush.linearGradient(listOf(section.light, section.dark))
                } else {
                    Brush.linearGradient(listOf(KawarSurface, KawarSurface))
                }
                Column(
                    modifier = Modifier
                        .width(112.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(backgroundBrush)
                        .clickable { selectedProfile = name }
                        .padding(12.dp)
                        .testTag("profile-card-$name"),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Text(name, color = if (isSelected) Color.White else KawarTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Black, maxLines = 1)
                    // A profile with no price shows "0 F".
                    Text("${details.price.ifBlank { "0" }} F", color = if (isSelected) Color.White.copy(alpha = 0.9f) else KawarTextSecondary, fontSize = 12.sp)
                    if (details.validity.isNotBlank()) Text(details.validity, color = if (isSelected) Color.White else section.color, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clip(RoundedCornerShape(99.dp)).background(if (isSelected) Color.White.copy(alpha = 0.22f) else section.tint).padding(horizontal = 8.dp, vertical = 2.dp))
                }
            }
            // An empty list shows this hint in place of cards. Generation stays disabled because
            // of canGenerate.
            if (profiles.isEmpty()) {
                Text(
                    tr("Lecture des forfaits du routeur\u2026 Si la liste reste vide, le message r\u00e9seau affich\u00e9 en haut en donne la raison."),
                    color = KawarTextMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.width(300.dp),
                )
            }
        }
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Validité du forfait : "), color = KawarTextSecondary, fontSize = 12.sp)
            Text(
                selectedOnLoginDetails.validity.takeIf { it.isNotBlank() } ?: tr("non configurée"),
                color = KawarTextPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.testTag("profile-validity"),
            )
            Spacer(Modifier.weight(1f))
            androidx.compose.material3.TextButton(onClick = onBack) { Text("✏️ Profils", fontSize = 12.sp) }
        }

        // ── 2. CONFIGURATION LIMITE ──
        SectionLabel("2", "Limite")
        val qrModes = listOf(
            "time" to "⏱ " + tr("Temps"),
            "data" to "\uD83D\uDCBE " + tr("Données"),
            "both" to tr("Les deux"),
        )
        KawarSegmented(
            options = qrModes,
            selected = qrMode,
            onSelect = {
                qrMode = it
                validationError = null
            },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        GenCard {
            // In "time" mode only uptime is shown, in "data" mode only the data limit, and in
            // "both" mode both fields.
            if (qrMode != "data") {
                OutlinedTextField(
                    value = limitUptime,
                    onValueChange = {
                        limitUptime = it
                        validationError = null
                    },
                    label = { Text(tr("Limite uptime")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            if (qrMode != "time") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = dataLimit,
                        onValueChange = {
                            dataLimit = it
                            validationError = null
                        },
                        label = { Text(tr("Limite données")) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    Box {
                        TextButton(onClick = { dataUnitMenuOpen = true }) { Text(dataUnit) }
                        androidx.compose.material3.DropdownMenu(
                            expanded = dataUnitMenuOpen,
                            onDismissRequest = { dataUnitMenuOpen = false }
                        ) {
                            // The chosen unit is appended to the data limit text when the job is
                            // sent.
                            listOf("Mo", "Go").forEach { unit ->
                                androidx.compose.material3.DropdownMenuItem(
                                    text = { Text(unit) },
                                    onClick = {
                                        dataUnit = unit
                                        dataUnitMenuOpen = false
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }

        // ── 3. CODE TICKET ──
        SectionLabel("3", "Code du ticket")
        GenCard {
            KawarSegmented(
                options = listOf("vc" to tr("Code unique"), "up" to tr("Utilisateur + mot de passe")),
                selected = codeMode,
                onSelect = { codeMode = it },
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = prefix,
                onValueChange = { prefix = it },
                label = { Text(tr("Préfixe")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tr("Longueur"), color = KawarTextSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                // Clamping keeps the length within 3..12. A press at either end leaves the value
                // unchanged.
                TextButton(onClick = { userLen = (userLen - 1).coerceIn(3, 12) }) { Text("−") }
                Text("$userLen", color = KawarTextPrimary, fontWeight = FontWeight.Bold)
                TextButton(onClick = { userLen = (userLen + 1).coerceIn(3, 12) }) { Text("+") }
            }
            KawarSegmented(
                options = listOf("mix" to tr("Mixte"), "num" to tr("Chiffres")),
                selected = userCharset,
                onSelect = { userCharset = it },
                modifier = Modifier.fillMaxWidth(),
            )
            if (codeMode != "vc") {
                Text(
                    "Mot de passe",
                    color = section.color,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("Longueur"), color = KawarTextSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = { passLen = (passLen - 1).coerceIn(3, 12) }) { Text("−") }
                    Text("$passLen", color = KawarTextPrimary, fontWeight = FontWeight.Bold)
                    TextButton(onClick = { passLen = (passLen + 1).coerceIn(3, 12) }) { Text("+") }
                }
                KawarSegmented(
                    options = listOf("mix" to tr("Mixte"), "num" to tr("Chiffres")),
                    selected = passCharset,
                    onSelect = { passCharset = it },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Text(preview, color = section.color, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
        }

        // ── 4. QUANTITÉ & POINT DE VENTE ──
        SectionLabel("4", "Quantité et point de vente")
        GenCard {
            Column {
                // Quantity is locked during generation because the button label and total are
                // computed from it.
                OutlinedTextField(
                    value = qty,
                    onValueChange = { qty = it },
                    label = { Text("Quantité de tickets") },
                    enabled = !isGenerating,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                )
                OutlinedTextField(
                    value = priceOverride,
                    onValueChange = { priceOverride = it },
                    label = { Text(tr("Prix unitaire")) },
                    placeholder = { Text(selectedOnLoginDetails.price.ifBlank { "0" }) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(10.dp))
                // Sélecteur de point de vente
                if (pointsOfSale.isNotEmpty()) {
                    // A null or unknown id shows the first point of sale. This fallback is only
                    // displayed; onSalesPointSelect is not called for it.
                    val selectedSp = pointsOfSale.find { it.id == selectedSalesPointId }
                        ?: pointsOfSale.first()

                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(section.tint)
                            .clickable { salesPointMenuOpen = true }
                            .testTag("sales-point-dropdown")
                            .padding(horizontal = 14.dp, vertical = 10.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("📍", fontSize = 16.sp)
                            Spacer(Modifier.width(8.dp))
                            Text(
                                selectedSp.name,
                                color = section.color,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                modifier = Modifier.weight(1f)
                            )
                            Text("▼", color = section.color, fontSize = 12.sp)
                        }
                    }

                    androidx.compose.material3.DropdownMenu(
                        expanded = salesPointMenuOpen,
                        onDismissRequest = { salesPointMenuOpen = false }
                    ) {
                        pointsOfSale.forEach { point ->
                            androidx.compose.material3.DropdownMenuItem(
                                text = { Text(point.name, fontWeight = FontWeight.Bold) },
                                onClick = {
                                    onSalesPointSelect(point.id)
                                    salesPointMenuOpen = false
                                }, modifier = Modifier.testTag("sales-point-item-${point.id}")
                            )
                        }
                    }
                }
            }
        }

        // ── 5. COMMENTAIRE ──
        SectionLabel("5", "Commentaire du lot")
        GenCard {
            Column {
                OutlinedTextField(
                    value = comment,
                    onValueChange = { comment = it },
                    label = { Text("Nom du lot / Commentaire") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(6.dp))
                Text("Exemple : Ventes Avril, Wifi Soft...", color = KawarTextSecondary, fontSize = 11.sp)
            }
        }

        // ── BOUTON GÉNÉRER ──
        Spacer(Modifier.height(16.dp))
        // With no profiles there is nothing to generate against, so the button stays disabled
        // until the router's profiles arrive.
        val canGenerate = !isGenerating && profiles.isNotEmpty()

        KawarButton(
            onClick = {
                val count = qty.toIntOrNull() ?: 0
                when {
                    // Quantity is checked first, so with both fields bad only the quantity error
                    // shows. The data limit is checked only when the data field is visible. A
                    // comma decimal such as "1,5" fails this parse, and the uptime text is never
                    // checked.
                    count <= 0 -> validationError = "Quantité invalide."
                    qrMode != "time" && dataLimit.toDoubleOrNull() == null -> validationError = "Limite de données invalide."
                    else -> {
                        validationError = null
                        // The price, password length and password charset travel through their own
                        // callbacks, all fired before onGenerate, because onGenerate carries only
                        // the user-code settings. The price goes out as the raw text, comma not
                        // converted.
                        onUnitPrice(priceOverride.ifBlank { selectedOnLoginDetails.price })
                        onPasswordLength(passLen)
                        onPasswordCharset(passCharset)
                        // A limit hidden by the current mode is sent as an empty string. The data
                        // limit has its unit glued on with no space: "5" with "Go" becomes "5Go".
                        onGenerate(
                            count,
                            selectedProfile,
                            userLen,
                            prefix,
                            userCharset,
                            codeMode,
                            if (qrMode == "data") "" else limitUptime,
                            if (qrMode == "time") "" else dataLimit + dataUnit,
                            comment
                        )
                    }
                }
            },
            modifier = Modifier.testTag("ticket-generate").fillMaxWidth().height(58.dp),
            enabled = canGenerate,
        ) {
            // The total is quantity times unit price, cut toward zero. For example, 10 × 1.5 gives
            // 15 F and 3 × 0.5 gives 1 F.
            val buttonLabel = if (isGenerating) {
                "Génération… ${progress?.first ?: 0} / ${progress?.second ?: 0}"
            } else {
                "Générer $quantity × $selectedProfile • ${(quantity * unitPrice).toLong()} F"
            }
            Text(buttonLabel, color = Color.White, fontWeight = FontWeight.Black, fontSize = 15.sp)
        }

        validationError?.let { error ->
            Text("Aucun job envoyé. $error", color = KawarDanger, modifier = Modifier.padding(vertical = 8.dp))
        }

        if (isGenerating) {
            Spacer(Modifier.height(12.dp))
            // A total of 0 gives an empty bar instead of dividing by zero.
            LinearProgressIndicator(
                progress = {
                    progress?.let { (done, total) -> if (total > 0) done.toFloat() / total else 0f } ?: 0f
                },
                modifier = Modifier.fillMaxWidth()
            )
            // This block runs only while progress is non-null, so both counts print as numbers.
            Text("$statusText\nRéponses reçues : ${progress?.first} / ${progress?.second} • ${elapsed}s", color = KawarTextPrimary, modifier = Modifier.padding(vertical = 8.dp))
            TextButton(onClick = onStop) { Text("Annuler") }
        }

        // Bannière erreur - utilise le paramètre generationErrorMessage
        if (generationErrorMessage != null) {
            // Two markers split the error text. After "\n§ Diagnostics techniques\n", the details
            // are everything that follows that marker. When "\nPayload masqué" is present, the
            // details are everything after the first line break. Any other message has no details
            // and gets no toggle.
            val technicalDetails = when {
                generationErrorMessage.contains("\n§ Diagnostics techniques\n") -> generationErrorMessage.substringAfter("\n§ Diagnostics techniques\n")
                generationErrorMessage.contains("\nPayload masqué") -> generationErrorMessage.substringAfter("\n")
                else -> null
            }
            // The banner text is cut before whichever marker appears, so the diagnostics section
            // never shows in the main message.
            Text(
                text = generationErrorMessage.substringBefore("\n§ Diagnostics techniques\n").substringBefore("\nPayload masqué"),
                color = KawarDanger,
                modifier = Modifier.padding(vertical = 12.dp).testTag("generation-error"),
            )
            // The toggle appears only when the message held one of the two markers.
            if (technicalDetails != null) {
                androidx.compose.material3.TextButton(
                    onClick = { showDiagnostics = !showDiagnostics },
                    modifier = Modifier.testTag("generation-diagnostics-toggle"),
                ) { Text(if (showDiagnostics) "▲ Diagnostics" else "▼ Diagnostics") }
                if (showDiagnostics) {
                    Text(
                        technicalDetails,
                        color = KawarTextMuted,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.testTag("generation-diagnostics"),
                    )
                }
            }
            KawarOutlinedButton(onClick = onStartOver) { Text("Nouvelle tentative") }
        }

        Spacer(Modifier.height(40.dp))
    }
}

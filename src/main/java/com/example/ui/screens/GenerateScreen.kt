/*
 * Builds a Compose form for configuring and launching a batch of tickets from the router's
 * profiles, and shows progress and errors that the caller feeds back in. GenerateScreen keeps
 * every form value in its own remembered state and lays it out as numbered sections: profile,
 * limit, code, quantity with sales point, and comment. When the button is pressed it validates the
 * quantity and the data limit. It then calls onUnitPrice, onPasswordLength and onPasswordCharset,
 * and only after them onGenerate, so the caller already holds those settings when onGenerate runs.
 * The other composables and handlers take hoisted MutableState objects and write back through
 * one-line accessor functions declared near the end.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import com.example.ui.components.KawarSection
import com.example.ui.components.KawarSections
import com.example.ui.components.KawarSegmented
import com.example.ui.components.KawarTextField
import com.example.ui.i18n.tr
import com.example.ui.theme.KawarBg
import com.example.ui.theme.KawarDanger
import com.example.ui.theme.KawarSuccess
import com.example.ui.theme.KawarSurface
import com.example.ui.theme.KawarSurfaceBorder
import com.example.ui.theme.KawarSurfaceVariant
import com.example.ui.theme.KawarTextMuted
import com.example.ui.theme.KawarTextPrimary
import com.example.ui.theme.KawarTextSecondary
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarSurfaceVariant
import com.example.ui.theme.kawarTextSecondary
import kotlinx.coroutines.delay

/**
 * Each pair holds a generator mode id and a French label. The id is compared against the chip
 * state and passed to charExample, and the label goes through tr where chips show it.
 * CodeCharSets, declared at the end, is built from these seven entries in the same order.
 */
private val charModes = listOf(
    "num" to "Chiffres",
    "lower" to "minuscules",
    "upper" to "MAJUSCULES",
    "mix" to "Chiffres + minuscules",
    "mix1" to "Chiffres + MAJ",
    "upplow" to "MAJ + min",
    "mix2" to "Tout mélangé",
)

/**
 * Returns a fixed sample string for each mode id; nothing is generated here. "mix2" and any id not
 * listed fall to the else branch, so an unknown id still gets a mixed-case sample rather than
 * failing.
 */
private fun charExample(m: String) = when (m) {
    "num" -> "4827"; "lower" -> "kxtm"; "upper" -> "KXTM"; "mix" -> "k4x7"
    "mix1" -> "K4X7"; "upplow" -> "KxTm"; else -> "K4x7"
}

/**
 * Renders the section number, a middle dot and the upper-cased translation of the title. For ("2",
 * "Limite") it shows "2 · " followed by tr("Limite") in capitals. The top padding is larger than
 * the bottom, so the label sits closer to the card it introduces than to the one above.
 */
@Composable
private fun SectionLabel(en: String, vs: String) = Text(
    "$en \u00b7 ${tr(vs).uppercase()}",
    color = kawarTextSecondary, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold,
    letterSpacing = 0.6.sp, modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
)

/**
 * A rounded surface column with 10 dp between children, so the sections placed inside need no
 * spacers of their own.
 */
@Composable
private fun GenCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(kawarSurface).padding(14.dp),
        content = content,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    )
}

/**
 * The form values live here and are lost when this composable leaves composition, except
 * priceOverride. The caller owns progress, statusText, the error message, the sales point
 * selection and pendingCount. A non-null progress pair (done, total) is what marks a generation as
 * running. onGenerate receives its nine values in the fixed order of its parameter list.
 */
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
    // The quantity is kept as text so that an empty or half-typed value can be edited. It is
    // parsed later, and non-numeric text counts as 0.
    var qty by remember { mutableStateOf(options.defaultQty.toString()) }
    // The starting mode "vc" hides the password controls and leaves the password part out of the
    // preview.
    var codeMode by remember { mutableStateOf("vc") }

    // 2 longueurs séparées (user + password) au lieu d'1 commune
    var userLen by remember { mutableIntStateOf(options.defaultUserLength.coerceIn(3, 12)) }
    // Both lengths start from options.defaultUserLength clamped to 3..12, so a default of 20
    // becomes 12 and a default of 2 becomes 3. The − and + buttons keep the same bounds.
    var passLen by remember { mutableIntStateOf(options.defaultUserLength.coerceIn(3, 12)) }
    var prefix by remember { mutableStateOf("") }
    // The charset ids are handed to MikhmonCodeGenerator.getCharset for the preview and passed on
    // unchanged to the caller.
    var userCharset by remember { mutableStateOf("mix") }
    var passCharset by remember { mutableStateOf("num") }

    // Starts on the first profile's "name", or "default" when the list is empty or that entry has
    // no name.
    var selectedProfile by remember { mutableStateOf(profiles.firstOrNull()?.get("name") ?: "default") }

    // Cleanup when profiles list changes
    LaunchedEffect(profiles) {
        // The effect runs again whenever the profiles list changes. A selection that is still
        // present is kept. If it is gone, the selection moves to the first profile; with an empty
        // list, none() is true and the selection falls back to "default".
        if (profiles.none { it["name"] == selectedProfile }) {
            selectedProfile = profiles.firstOrNull()?.get("name") ?: "default"
        }
    }

    // Holds "time", "data" or "both". It decides which limit fields are shown and which limits are
    // sent, blank or filled.
    var qrMode by remember { mutableStateOf("time") }
    // Starts from options.defaultTimeLimit. The value is kept while its field is hidden, so
    // switching back to a time mode shows it again.
    var limitUptime by remember { mutableStateOf(options.defaultTimeLimit) }
    var dataUnitMenuOpen by remember { mutableStateOf(false) }
    var dataLimit by remember { mutableStateOf("") }
    var dataUnit by remember { mutableStateOf("Go") }
    var comment by remember { mutableStateOf("") }
    // rememberSaveable keeps the price override across activity recreation such as rotation, while
    // the other fields use plain remember. A blank value means the selected profile's price is
    // used.
    var priceOverride by rememberSaveable { mutableStateOf("") }
    // Only the generate button sets this. It is cleared by a mode change, by edits of either limit
    // field and by a successful submit, but not by edits of the quantity field.
    var validationError by remember { mutableStateOf<String?>(null) }
    // Keyed on the error message, so each new message starts with the diagnostics collapsed.
    var showDiagnostics by remember(generationErrorMessage) { mutableStateOf(false) }
    var showTips by remember { mutableStateOf(false) }
    var salesPointMenuOpen by remember { mutableStateOf(false) }

    // True exactly while progress is non-null; the caller switches generation on and off by
    // setting and clearing that pair.
    val isGenerating = progress != null

    // Seconds elapsed since the current generation started
    var elapsed by remember { mutableIntStateOf(0) }
    // When isGenerating turns true, the effect restarts, sets elapsed to 0 and adds one every
    // second. When it turns false, the running effect is cancelled and relaunched with false,
    // which resets elapsed to 0 and skips the loop. Within one run the captured flag never
    // changes, so the loop ends only by that cancellation.
    LaunchedEffect(isGenerating) {
        elapsed = 0
        while (isGenerating) {
            delay(1000)
            elapsed++
        }
    }

    // This is null when the selection is "default" and no profile carries that name, and
    // parseOnLogin then receives null.
    val selectedPkg = profiles.firstOrNull { it["name"] == selectedProfile }
    val selectedOnLoginDetails = MikhmonScripts.parseOnLogin(selectedPkg?.get("on-login"))

    // Sample code shown to the user, rebuilt whenever a code setting changes
    val preview = remember(prefix, userLen, passLen, userCharset, passCharset, codeMode) {
        // The prefix is prepended as typed, then a random string of userLen characters follows.
        // The profile is not among the keys, so picking another profile leaves the sample as it
        // is.
        val user = prefix + MikhmonCodeGenerator.randomString(MikhmonCodeGenerator.getCharset(userCharset), userLen)
        // Any mode other than "vc" adds " / " and a random password, for example "ab4k7x / 5829"
        // with prefix "ab", user length 4 and password length 4.
        if (codeMode != "vc") {
            user + " / " + MikhmonCodeGenerator.randomString(MikhmonCodeGenerator.getCharset(passCharset), passLen)
        } else {
            user
        }
    }

    // "12" gives 12, while "" or "abc" gives 0. This value only feeds the total in the button
    // label; onClick parses qty again itself.
    val quantity = qty.toIntOrNull() ?: 0
    // The override wins when it is not blank; otherwise the profile price is used. A comma is read
    // as a decimal point, so "1,5" becomes 1.5, and text that still cannot be parsed counts as
    // 0.0.
    val unitPrice = priceOverride.ifBlank { selectedOnLoginDetails.price }.replace(',', '.').toDoubleOrNull() ?: 0.0
    // Supplies the colours of this screen: light and dark for the selected profile's gradient,
    // color for accents, and tint for pill and dropdown backgrounds.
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

        // The resend button appears only while pendingCount is above zero and is disabled during a
        // generation.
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
            // One card per profile. A missing name shows and selects as "default", and each card
            // parses its own "on-login" entry to get its price and validity.
            profiles.forEach { pkg ->
                val name = pkg["name"] ?: "default"
                val details = MikhmonScripts.parseOnLogin(pkg["on-login"])
                val isSelected = name == selectedProfile
                // The unselected card still gets a Brush, built from the same colour twice, so
                // that both branches give one type to background().
                val backgroundBrush = if (isSelected) {
                    Brush.linearGradient(listOf(section.light, section.dark))
                } else {
                    Brush.linearGradient(listOf(KawarSurface, KawarSurface))
                }
                // clickable comes before padding in the chain, so the padded area is part of the
                // tap target. The test tag includes the profile name.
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
                    // A blank price shows as "0 F".
                    Text("${details.price.ifBlank { "0" }} F", color = if (isSelected) Color.White.copy(alpha = 0.9f) else KawarTextSecondary, fontSize = 12.sp)
                    // The validity pill appears only when the profile has a non-blank validity;
                    // its 99 dp corner radius makes it round at both ends.
                    if (details.validity.isNotBlank()) Text(details.validity, color = if (isSelected) Color.White else section.color, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clip(RoundedCornerShape(99.dp)).background(if (isSelected) Color.White.copy(alpha = 0.22f) else section.tint).padding(horizontal = 8.dp, vertical = 2.dp))
                }
            }
            // With no profiles, this hint takes the cards' place inside the scrolling row. The
            // generate button is disabled in that case through canGenerate.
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
            // Shows the selected profile's validity, or the translated "non configurée" when it is
            // blank.
            Text(
                selectedOnLoginDetails.validity.takeIf { it.isNotBlank() } ?: tr("non configurée"),
                color = KawarTextPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.testTag("profile-validity"),
            )
            Spacer(Modifier.weight(1f))
            // The profile edit button calls onBack.
            androidx.compose.material3.TextButton(onClick = onBack) { Text("✏️ Profils", fontSize = 12.sp) }
        }

        // ── 2. CONFIGURATION LIMITE ──
        SectionLabel("2", "Limite")
        // Pairs of a mode id and its label; the ids are the values stored in qrMode.
        val qrModes = listOf(
            "time" to "⏱ " + tr("Temps"),
            "data" to "\uD83D\uDCBE " + tr("Données"),
            "both" to tr("Les deux"),
        )
        // Changing the mode clears any validation error, since the rule for the data limit depends
        // on the mode.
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
            // The duration field shows for "time" and for "both".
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
            // The data amount and its unit show for "data" and for "both".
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
                    // The Box anchors the unit menu to the button that opens it.
                    Box {
                        TextButton(onClick = { dataUnitMenuOpen = true }) { Text(dataUnit) }
                        androidx.compose.material3.DropdownMenu(
                            expanded = dataUnitMenuOpen,
                            onDismissRequest = { dataUnitMenuOpen = false }
                        ) {
                            // The chosen unit is appended to the number with no space when the
                            // form is sent, so "500" and "Mo" become "500Mo".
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
            // Switching between the two code modes changes a key of the preview, so a new sample
            // is drawn.
            KawarSegmented(
                options = listOf("vc" to tr("Code unique"), "up" to tr("Utilisateur + mot de passe")),
                selected = codeMode,
                onSelect = { codeMode = it },
                modifier = Modifier.fillMaxWidth(),
            )
            // The prefix is not filtered or cut here. It goes into the preview and to onGenerate
            // exactly as typed.
            OutlinedTextField(
                value = prefix,
                onValueChange = { prefix = it },
                label = { Text(tr("Préfixe")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tr("Longueur"), color = KawarTextSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                // coerceIn keeps the length within 3..12: pressing − at 3 stays at 3, and pressing
                // + at 12 stays at 12.
                TextButton(onClick = { userLen = (userLen - 1).coerceIn(3, 12) }) { Text("−") }
                Text("$userLen", color = KawarTextPrimary, fontWeight = FontWeight.Bold)
                TextButton(onClick = { userLen = (userLen + 1).coerceIn(3, 12) }) { Text("+") }
            }
            // This section offers only "mix" and "num", although charModes lists more ids.
            KawarSegmented(
                options = listOf("mix" to tr("Mixte"), "num" to tr("Chiffres")),
                selected = userCharset,
                onSelect = { userCharset = it },
                modifier = Modifier.fillMaxWidth(),
            )
            // The password controls appear for any code mode other than "vc", which matches the
            // preview's rule.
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
            // The sample is drawn in monospace so that its characters can be told apart and its
            // length compared.
            Text(preview, color = section.color, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
        }

        // ── 4. QUANTITÉ & POINT DE VENTE ──
        SectionLabel("4", "Quantité et point de vente")
        GenCard {
            Column {
                // The field is disabled while a generation runs, so the count shown stays the one
                // that was submitted.
                OutlinedTextField(
                    value = qty,
                    onValueChange = { qty = it },
                    label = { Text("Quantité de tickets") },
                    enabled = !isGenerating,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                )
                // The placeholder shows the profile price that applies while this field is blank.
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
                    // When selectedSalesPointId is null or matches no point, the first point is
                    // shown. This is display only: onSalesPointSelect is not called, so the
                    // caller's id stays as it is until a pick is made from the menu.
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

                    // Picking an item only reports its id to the caller and closes the menu. The
                    // name in the box changes once the caller passes the new selectedSalesPointId
                    // back in.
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
        // The button stays disabled while generating and while no profiles are loaded.
        val canGenerate = !isGenerating && profiles.isNotEmpty()

        KawarButton(
            onClick = {
                val count = qty.toIntOrNull() ?: 0
                when {
                    // Empty or non-numeric text parses to 0 and lands here, together with zero and
                    // negative numbers.
                    count <= 0 -> validationError = "Quantité invalide."
                    // The data limit is checked only outside time mode. An empty field fails, and
                    // so does "1,5", because the comma is not converted here as it is for the
                    // price; "1.5" passes.
                    qrMode != "time" && dataLimit.toDoubleOrNull() == null -> validationError = "Limite de données invalide."
                    else -> {
                        validationError = null
                        // The three setting callbacks run before onGenerate, so the caller holds
                        // the price and password settings by the time it starts the batch. The
                        // price is passed as raw text, with the override if present, so a comma is
                        // not converted.
                        onUnitPrice(priceOverride.ifBlank { selectedOnLoginDetails.price })
                        onPasswordLength(passLen)
                        onPasswordCharset(passCharset)
                        // In "both" mode with uptime "1h", amount "2" and unit "Go", this sends
                        // "1h" and "2Go". Data mode sends a blank time limit, and time mode sends
                        // a blank data limit.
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
            // While generating, the label shows the progress counts, with 0 for any missing side.
            // Otherwise it shows the total, truncated by toLong: 3 tickets at 1.5 give 4.5, shown
            // as "4 F".
            val buttonLabel = if (isGenerating) {
                "Génération… ${progress?.first ?: 0} / ${progress?.second ?: 0}"
            } else {
                "Générer $quantity × $selectedProfile • ${(quantity * unitPrice).toLong()} F"
            }
            Text(buttonLabel, color = Color.White, fontWeight = FontWeight.Black, fontSize = 15.sp)
        }

        // The error is shown under the button with a prefix stating that no job was sent.
        validationError?.let { error ->
            Text("Aucun job envoyé. $error", color = KawarDanger, modifier = Modifier.padding(vertical = 8.dp))
        }

        if (isGenerating) {
            Spacer(Modifier.height(12.dp))
            // The bar shows done divided by total, so (25, 100) fills 0.25 of it; a total of 0
            // shows an empty bar instead of dividing by zero.
            LinearProgressIndicator(
                progress = {
                    progress?.let { (done, total) -> if (total > 0) done.toFloat() / total else 0f } ?: 0f
                },
                modifier = Modifier.fillMaxWidth()
            )
            // The caller's status text is shown above the counts and the seconds counted by the
            // elapsed effect.
            Text("$statusText\nRéponses reçues : ${progress?.first} / ${progress?.second} • ${elapsed}s", color = KawarTextPrimary, modifier = Modifier.padding(vertical = 8.dp))
            TextButton(onClick = onStop) { Text("Annuler") }
        }

        // Bannière erreur - utilise le paramètre generationErrorMessage
        if (generationErrorMessage != null) {
            // For "Échec\n§ Diagnostics techniques\nHTTP 500" the details are "HTTP 500". When
            // only the payload marker is present, the details are everything after the first line
            // break, including the marker line itself. With neither marker, there are no details.
            val technicalDetails = when {
                generationErrorMessage.contains("\n§ Diagnostics techniques\n") -> generationErrorMessage.substringAfter("\n§ Diagnostics techniques\n")
                generationErrorMessage.contains("\nPayload masqué") -> generationErrorMessage.substringAfter("\n")
                else -> null
            }
            // The main text is cut at whichever marker comes first, so for the example above only
            // "Échec" appears in red.
            Text(
                text = generationErrorMessage.substringBefore("\n§ Diagnostics techniques\n").substringBefore("\nPayload masqué"),
                color = KawarDanger,
                modifier = Modifier.padding(vertical = 12.dp).testTag("generation-error"),
            )
            // The toggle appears only when details were found, and it flips the diagnostics flag
            // that each new message resets.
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
            // The new attempt button hands control back through onStartOver; clearing the error is
            // left to the caller.
            KawarOutlinedButton(onClick = onStartOver) { Text("Nouvelle tentative") }
        }

        Spacer(Modifier.height(40.dp))
    }
}

// Ticket limit inputs: the duration field for non-data tickets and the data amount with its unit
// for non-time tickets.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TicketFields(
    ticketType: MutableState<String>,
    editAutoTime: MutableState<Boolean>,
    ticketCalendarData: MutableState<String?>,
    ticketTime: MutableState<String>,
    ticketDataMo: MutableState<String>,
    dataUnit: MutableState<String>,
) {
    // Time controls show for every ticketType except "data". They edit the caller's state objects
    // directly.
    if (ticketType.value != "data") {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A preset stores its text as the duration, turns off automatic time and clears the
            // calendar data, so the typed or preset value is the one in force.
            listOf("30M", "1H", "1J").forEach { preset ->
                OutlinedButton(onClick = {
                    ticketTime.value = preset
                    editAutoTime.value = false
                    ticketCalendarData.value = null
                }) { Text(preset) }
            }
        }
        // While the duration is computed automatically, the field shows nothing of its own.
        val timeValue =
            if (editAutoTime.value) "" else ticketTime.value
        // The field turns red only when calendar data exists, the type is "time", automatic time
        // is off and no duration is entered.
        val hint = ticketCalendarData.value != null && ticketType.value == "time" && !editAutoTime.value && ticketTime.value.isBlank()
        // Typing has the same three effects as a preset: it stores the text, turns off automatic
        // time and clears the calendar data.
        KawarTextField(
            timeValue,
            { ticketTime.value = it; editAutoTime.value = false; ticketCalendarData.value = null },
            Modifier.fillMaxWidth().testTag("ticket-time"),
            label = { Text(tr("Durée d'utilisation")) },
            placeholder = { Text(if (editAutoTime.value) tr("Auto") else "2h") },
            leadingIcon = { Icon(Icons.Default.DateRange, contentDescription = null) },
            isError = hint,
            singleLine = true,
        )
    }
    if (ticketType.value != "time") {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // This field edits dataUnit.value, which holds the amount, while the segmented control
            // beside it edits ticketDataMo.value, which holds "Mo" or "Go". Only editing the
            // amount clears the calendar data.
            KawarTextField(
                dataUnit.value,
                { dataUnit.value = it; ticketCalendarData.value = null },
                Modifier.weight(1f).testTag("ticket-data"),
                label = { Text(tr("Données")) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
            // Changing the unit leaves the calendar data in place.
            KawarSegmented(listOf("Mo" to "Mo", "Go" to "Go"), ticketDataMo.value, { ticketDataMo.value = it }, Modifier.width(120.dp))
        }
        // The labels use integer division by 1000, so 1024 shows "1 Go" while 100 and 500 show in
        // Mo.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Presets always store the amount in Mo. The label shortens thousands, so 5120 is
            // stored as 5120 Mo and shows "5 Go".
            listOf(100, 500, 1024, 5120).forEach { preset ->
                OutlinedButton(onClick = {
                    dataUnit.value = preset.toString()
                    ticketDataMo.value = "Mo"
                    ticketCalendarData.value = null
                }) { Text(if (preset < 1000) "${preset} Mo" else "${preset / 1000} Go") }
            }
        }
        // The help text is chosen by ticket type; here that is either "data" or a type that
        // carries both limits.
        Text(
            tr(if (ticketType.value == "data") "Ticket en données : la durée est facultative. 1 Go = 1 024 Mo, envoi + réception." else "Le ticket s'arrête à la première limite atteinte (temps ou données)."),
            color = KawarTextMuted,
            fontSize = 12.sp,
        )
    }
}

// Content of the generation card: code-type choice, example preview,
// length sliders, character sets and the text field.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColumnScope.GenerateCard(
    selectedSection: KawarSection,
    modeState: MutableState<String>,
    generatedTicket: String,
    codeLengthState: MutableIntState,
    codeCharsState: MutableState<Set<String>>,
    passwordLengthState: MutableIntState,
    passwordCharsState: MutableState<Set<String>>,
    fieldTextState: MutableState<String>,
) {
            // The two ids match the ones GenerateScreen uses, and the second one, "up", is what
            // shows the password controls below.
            val generationModes = listOf(
                "vc" to tr("Code unique"),
                "up" to tr("Utilisateur + mot de passe")
            )
            // These delegated vars read and write the caller's state objects, so every change made
            // here reaches the caller directly and recomposes whatever reads those objects.
            var mode by modeState
            var codeLength by codeLengthState
            var selectedCodeChars by codeCharsState
            var passwordLength by passwordLengthState
            var selectedPasswordChars by passwordCharsState
            var fieldText by fieldTextState

            KawarSegmented(
                options = generationModes,
                selected = mode,
                onSelect = { mode = it },
                modifier = Modifier.fillMaxWidth()
            )

            // Generated display
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(KawarSurfaceVariant)
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The text column takes the remaining width, and the icon keeps its own size at
                // the end of the row.
                Column(Modifier.weight(1f)) {
                    Text(
                        tr("Exemple"),
                        fontSize = 11.sp,
                        color = KawarTextMuted
                    )
                    // The sample is shown as given; it is not computed from the settings below.
                    Text(
                        text = generatedTicket,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Black,
                        color = selectedSection.color,
                        fontFamily = FontFamily.Monospace
                    )
                }
                // The icon is decorative, so it has no content description.
                Icon(
                    Icons.Default.Visibility,
                    null,
                    tint = KawarTextMuted
                )
            }

            // User length slider
            Text(
                (if (mode == "vc") tr("Longueur du code") else tr("Longueur de l'utilisateur")) + " : ${codeLength}",
                fontSize = 12.sp,
                color = KawarTextSecondary
            )
            // With valueRange 3..12 and 8 steps, the slider stops on 10 positions, one per whole
            // number from 3 to 12, and toInt stores the snapped value.
            Slider(
                value = codeLength.toFloat(),
                onValueChange = { codeLength = it.toInt() },
                valueRange = 3f..12f,
                steps = 8,
                colors = SliderDefaults.colors(
                    thumbColor = selectedSection.color,
                    activeTrackColor = selectedSection.color
                )
            )

            // User character set
            val userLabel = tr(if (mode == "vc") "Caractères du code" else "Caractères de l'utilisateur")
            Text(userLabel, fontSize = 12.sp, color = KawarTextSecondary)
            // Each chip toggles its id in the set. Nothing here stops the set from becoming empty.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                CodeCharSets.forEach { charDef ->
                    val isSelected = charDef.id in selectedCodeChars
                    CharChip(
                        label = charDef.label,
                        selected = isSelected,
                        onClick = {
                            selectedCodeChars = if (isSelected) {
                                // Set minus and plus build a new set, and assigning that new
                                // instance to the state is what triggers recomposition.
                                selectedCodeChars - charDef.id
                            } else {
                                selectedCodeChars + charDef.id
                            }
                        }
                    )
                }
            }

            // The password length and charsets show only when the mode is exactly "up".
            if (mode == "up") {
                HorizontalDivider(color = KawarSurfaceBorder)
                // Password length
                Text(
                    (tr("Longueur du mot de passe")) + " : $passwordLength",
                    fontSize = 12.sp,
                    color = KawarTextSecondary
                )
                // The password slider uses the success colour, which sets it apart from the code
                // slider's section colour.
                Slider(
                    value = passwordLength.toFloat(),
                    onValueChange = { passwordLength = it.toInt() },
                    valueRange = 3f..12f,
                    steps = 8,
                    colors = SliderDefaults.colors(
                        thumbColor = KawarSuccess,
                        activeTrackColor = KawarSuccess
                    ),
                    modifier = Modifier.testTag("ticket-password-length")
                )
                // Password character sets
                Text(tr("Caractères du mot de passe"), fontSize = 12.sp, color = KawarTextSecondary)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    CodeCharSets.forEach { charDef ->
                        val isSelected = charDef.id in selectedPasswordChars
                        CharChip(
                            label = charDef.label,
                            selected = isSelected,
                            onClick = {
                                selectedPasswordChars = if (isSelected) {
                                    selectedPasswordChars - charDef.id
                                } else {
                                    selectedPasswordChars + charDef.id
                                }
                            }
                        )
                    }
                }
            }

            // Free label text written straight into the caller's state, with no filtering or
            // length limit.
            KawarTextField(
                value = fieldText,
                onValueChange = { fieldText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(tr("Libellé")) },
                singleLine = true,
            )
    }

// This file holds part of the top-level functions of GenerateScreen.kt: the two rows of
// character-mode filter chips with their labels, and the handlers for the text field,
// the sliders and the prefix input. The members below live in other parts and are used here:
// val charModes: List<Pair<String, String>>
// fun charExample(mode: String): String
// fun modeA(state: MutableState<String>): String
// fun modeB(state: MutableState<String>): String
// fun setModeA(state: MutableState<String>, value: String)
// fun setModeB(state: MutableState<String>, value: String)
// fun setText(state: MutableState<String>, value: String)
// fun setLength(state: MutableIntState, value: Int)
// fun setCount(state: MutableIntState, value: Int)
// fun setPrefix(state: MutableState<String>, value: String)

/* --------------------------- Handlers --------------------------- */

private fun onTextChange(state: MutableState<String>, value: String) = setText(state, value)

/**
 * The float is truncated, so 7.9 becomes 7.
 */
private fun onLengthSliderChange(state: MutableIntState, value: Float) = setLength(state, value.toInt())

/**
 * Truncates like the length handler: 4.6 becomes 4.
 */
private fun onCountSliderChange(state: MutableIntState, value: Float) = setCount(state, value.toInt())

// Keeps only letters, digits and '-' and cuts the prefix to 6 characters.
private fun onPrefixChange(state: MutableState<String>, value: String) =
    setPrefix(state, value.filter { it.isLetterOrDigit() || it == '-' }.take(6))

/* --------------------------- Mode chips --------------------------- */

@Composable
private fun FlowRowScope.ModeAChips(state: MutableState<String>) {
    // Shows one chip per char mode, labelled with the translated name and a sample. A chip is
    // selected when the state holds its id. remember(mode) keeps the same click lambda for each
    // mode across recompositions.
    charModes.forEach { (mode, label) ->
        FilterChip(
            selected = modeA(state) == mode,
            onClick = remember(mode) { { setModeA(state, mode) } },
            label = { Text(tr(label) + " \u00b7 " + charExample(mode), fontSize = 12.sp) }
        )
    }
}

@Composable
private fun FlowRowScope.ModeBChips(state: MutableState<String>) {
    // Works like ModeAChips but reads and writes a separate state, so the two rows keep
    // independent selections.
    charModes.forEach { (mode, label) ->
        FilterChip(
            selected = modeB(state) == mode,
            onClick = remember(mode) { { setModeB(state, mode) } },
            label = { Text(tr(label) + " \u00b7 " + charExample(mode), fontSize = 12.sp) }
        )
    }
}

/**
 * Contenu de la carte de génération : quantité de tickets, sélecteur de
 * point de vente et prix des tickets.
 */
@Composable
private fun ColumnScope.GenerateCardContent(
    list: List<SalesPoint>,
    priceText: MutableState<String>,
    quantity: Int,
    quantityText: MutableState<String>,
    isGenerating: Boolean,
    expannerSP: MutableState<Boolean>,
    currentSalesPointId: String,
    assignToSalesPoint: (String) -> Unit,
    currency: String
) {
    // The − and + buttons move the quantity by 10, starting from the quantity parameter rather
    // than from the text.
    Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The result is floored at 1, so 5 gives -5, which becomes "1".
            FilledTonalIconButton(onClick = {
                val v = quantity - 10
                quantityText.value = v.coerceAtLeast(1).toString()
            }) { Icon(Icons.Default.Remove, null) }
            // Only digits are kept, so "1a2" becomes "12"; this field sets no maximum.
            KawarTextField(
                value = quantityText.value,
                onValueChange = { quantityText.value = it.filter(Char::isDigit) },
                modifier = Modifier
                    .weight(1f)
                    .testTag("ticket-quantity"),
                label = { Text(tr("Quantité de tickets")) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
            // The result is capped at 500, so 495 gives 505, which becomes "500".
            FilledIconButton(
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = KawarSections.home.color),
                onClick = {
                    val v = quantity + 10
                    quantityText.value = v.coerceAtMost(500).toString()
                }
            ) { Icon(Icons.Default.Add, null) }
        }

        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A chip is selected only on an exact match, so a quantity of 120 highlights none of
            // them.
            listOf(10, 50, 100, 200, 500).forEach { value ->
                FilterChip(
                    selected = quantity == value,
                    onClick = { quantityText.value = value.toString() },
                    label = { Text("$value") }
                )
            }
        }

        // ---- Sélecteur de point de vente (si au moins un actif) ----
        if (list.any { !it.archived }) {
            // The selector is shown only when at least one sales point is not archived. It cannot
            // be opened while a generation runs.
            Box {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(kawarSurfaceVariant)
                        .clickable(enabled = !isGenerating) { expannerSP.value = true }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.Storefront, null, tint = KawarSections.home.color)
                    Spacer(Modifier.width(8.dp))
                    // The current id is looked up in the whole list, archived points included. If
                    // nothing matches, the translated "Sans point de vente" is shown.
                    val label = list.firstOrNull { it.id == currentSalesPointId }?.let { "${it.name} · ${it.location}" }
                        ?: tr("Sans point de vente")
                    Text(label, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Icon(Icons.Default.ArrowDropDown, null)
                }
                // The menu lists only points that are not archived. A pick reports the id to the
                // caller and then closes the menu.
                DropdownMenu(expanded = expannerSP.value, onDismissRequest = { expannerSP.value = false }) {
                    list.filter { !it.archived }.forEach { sp ->
                        DropdownMenuItem(
                            text = { Text("${sp.name} · ${sp.location}") },
                            onClick = {
                                assignToSalesPoint(sp.id)
                                expannerSP.value = false
                            }
                        )
                    }
                }
            }
        }

        // Digits, '.' and ',' are kept, so "12,5 F" becomes "12,5"; several separators, as in
        // "1.2.3", also pass this filter.
        KawarTextField(
            value = priceText.value,
            onValueChange = { priceText.value = it.filter { c -> c.isDigit() || c == '.' || c == ',' } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(tr("Prix des tickets")) },
            trailingIcon = { Text(currency) },
            placeholder = { Text("0") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true
        )
}

// This file is an excerpt of the generate screen's functions. It holds the
// count and name input handlers, the sales point dropdown menu, and small labels.
// Members used here but declared in the rest of the file:
//   private fun readName(state: MutableState<String>): String
//   private fun setExpanded(state: MutableState<Boolean>, expanded: Boolean)
//   private fun setValue(state: MutableState<String>, s: String)
//   private fun setName(state: MutableState<String>, s: String)
//   private fun setPrefix(state: MutableState<String>, s: String)

private fun decreaseQuantity(current: Int, state: MutableState<String>) {
    // The value is floored at 1, so 8 gives -2, which is stored as "1".
    setValue(state, (current - 10).coerceAtLeast(1).toString())
}

// Keeps only digits, at most five of them.
private fun onQuantityInput(state: MutableState<String>, input: String) {
    // "12a3456789" is filtered to "123456789" and then cut to "12345".
    setValue(state, input.filter { it.isDigit() }.take(5))
}

private fun increaseQuantity(current: Int, state: MutableState<String>) {
    // Nothing caps the value here, so 495 becomes "505".
    setValue(state, (current + 10).toString())
}

private fun selectQuantity(value: Int, state: MutableState<String>) {
    // Stores a preset quantity as text.
    setValue(state, value.toString())
}

@Composable
private fun QuantityOptionLabel(value: Int) {
    Text(value.toString())
}

private fun openSalesPointMenu(state: MutableState<Boolean>) {
    // Opens the sales point menu by writing through the shared accessor.
    setExpanded(state, true)
}

private fun closeSalesPointMenu(state: MutableState<Boolean>) {
    // Closes the menu; the item clicks below do the same through setExpanded.
    setExpanded(state, false)
}

@Composable
private fun ColumnScope.SalesPointMenuItems(
    onSelect: (String?) -> Unit,
    salesPoints: List<SalesPoint>,
    expandedState: MutableState<Boolean>,
) {
    // The first item reports null, meaning no sales point, and closes the menu.
    DropdownMenuItem(
        text = { Text("Aucun point de vente") },
        onClick = {
            onSelect(null)
            setExpanded(expandedState, false)
        },
    )
    // Only points that are not archived are listed, each as "name · location". A pick reports the
    // id and closes the menu.
    salesPoints.filter { !it.archived }.forEach { point ->
        DropdownMenuItem(
            text = { Text(point.name + " \u00b7 " + point.location) },
            onClick = {
                onSelect(point.id)
                setExpanded(expandedState, false)
            },
        )
    }
}

private fun onPrefixInput(state: MutableState<String>, input: String) {
    // The text is cut to 12 characters with no character filter, unlike onPrefixChange, which
    // keeps 6 filtered characters.
    setPrefix(state, input.take(12))
}

@Composable
private fun PriceLabel(config: MikhmonScripts.OnLoginConfig) {
    // A blank price shows as "0".
    Text(config.price.ifBlank { "0" })
}

@Composable
private fun ColumnScope.BatchNameCardContent(state: MutableState<String>) {
    // Every edit is cut to 40 characters, so a longer paste keeps only its first 40.
    KawarTextField(
        value = readName(state),
        onValueChange = { setName(state, it.take(40)) },
        modifier = Modifier.fillMaxWidth().testTag("ticket-batch"),
        label = { Text("Nom du lot") },
        placeholder = { Text("Automatique") },
        singleLine = true,
    )
    // The hint reads the same state, so it switches between its two texts as the field becomes
    // blank or filled.
    Text(
        tr(
            if (readName(state).isBlank())
                "Vide : un nom automatique est donn\u00e9 (num\u00e9ro du lot + date). Il sert \u00e0 retrouver, imprimer ou supprimer ce lot dans Users."
            else
                "Ce nom sert \u00e0 retrouver, imprimer ou supprimer ce lot dans Users."
        ),
        color = KawarTextMuted,
        fontSize = 12.sp,
    )
}

// Filter-chip groups for the duration and the data amount, plus the callbacks of the
// matching text fields. The state accessors used here (selectedDuration, unlimitedSelected,
// selectedQuantity, selectedUnit, their setters and setCustomText) are declared with the
// rest of GenerateScreen.
@Composable
private fun FlowRowScope.TimeChips(
    selectedDuration: MutableState<String>,
    unlimitedSelected: MutableState<Boolean>,
    customText: MutableState<String?>
) {

    // The chip value is what gets stored and the label is what is shown, so "1d" appears as "24
    // h".
    listOf("30m" to "30 min", "1h" to "1 h", "2h" to "2 h", "3h" to "3 h", "6h" to "6 h", "12h" to "12 h", "1d" to "24 h", "7d" to "7 j").forEach { (value, label) ->

        FilterChip(
            selected = !unlimitedSelected(unlimitedSelected) && selectedDuration(selectedDuration).replace(" ", "") == value,
            onClick = remember(value) {
                {
                    // A duration click stores the value, turns unlimited off and clears the custom
                    // text, in that order.
                    setSelectedDuration(selectedDuration, value)
                    setUnlimitedSelected(unlimitedSelected, false)
                    setCustomText(customText, null)
                }
            },
            label = { Text(label) }
        )
    }

    // remember without keys builds this click lambda once for the call site.
    FilterChip(
        selected = unlimitedSelected(unlimitedSelected),
        onClick = remember {
            {
                // selectedDuration keeps its value. The duration chips appear unselected only
                // because their check also requires unlimited to be off.
                setUnlimitedSelected(unlimitedSelected, true)
                setCustomText(customText, null)
            }
        },
        label = { Text(tr("Illimitée")) },
        modifier = Modifier.testTag("time-unlimited")
    )
}

/**
 * Typing a duration overrides both the unlimited choice and any custom text.
 */
private fun onDurationTextChanged(
    state: MutableState<String>,
    unlimitedSelected: MutableState<Boolean>,
    customText: MutableState<String?>,
    value: String
) {
    state.value = value
    unlimitedSelected.value = false
    setCustomText(customText, null)
}

// Placeholder of the duration field: the unlimited label when selected, otherwise a sample value.
@Composable
private fun DurationPlaceholder(unlimitedSelected: MutableState<Boolean>) {
    // Shows the translated unlimited label when unlimited is on, and "1h" otherwise.
    Text(if (unlimitedSelected(unlimitedSelected)) tr("Illimitée") else "1h")
}

private fun onQuantityTextChanged(
    state: MutableState<String>,
    customText: MutableState<String?>,
    value: String
) {
    // The typed amount is cut to 16 characters, and the custom text is cleared.
    state.value = value.take(16)
    setCustomText(customText, null)
}

private fun onUnitTextChanged(state: MutableState<String>, value: String) {
    // The unit text is stored as typed, without filtering.
    state.value = value
}

@Composable
private fun FlowRowScope.UnitChips(
    selectedQuantity: MutableState<String>,
    selectedUnit: MutableState<String>,
    customText: MutableState<String?>
) {

    // Each chip holds a quantity and unit pair, and the chip is selected only when both match, so
    // "1" with "Mo" highlights nothing.
    listOf("500" to "Mo", "1" to "Go", "2" to "Go", "5" to "Go", "10" to "Go").forEach { (quantity, unit) ->

        FilterChip(
            selected = selectedQuantity(selectedQuantity) == quantity && selectedUnit(selectedUnit) == unit,
            onClick = remember(quantity, unit) {
                {
                    // A click stores the quantity, then the unit, then clears the custom text.
                    setSelectedQuantity(selectedQuantity, quantity)
                    setSelectedUnit(selectedUnit, unit)
                    setCustomText(customText, null)
                }
            },
            label = { Text("$quantity $unit") }
        )
    }
}

// The state accessors the limit, code and batch pieces above call.
private fun selectedDuration(s: MutableState<String>) = s.value
/**
 * Each accessor only reads or writes value. Writing a Compose state object notifies the
 * composables that read it, which then recompose.
 */
private fun setSelectedDuration(s: MutableState<String>, v: String) { s.value = v }
private fun unlimitedSelected(s: MutableState<Boolean>) = s.value
private fun setUnlimitedSelected(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun setCustomText(s: MutableState<String?>, v: String?) { s.value = v }
private fun selectedQuantity(s: MutableState<String>) = s.value
private fun setSelectedQuantity(s: MutableState<String>, v: String) { s.value = v }
private fun selectedUnit(s: MutableState<String>) = s.value
private fun setSelectedUnit(s: MutableState<String>, v: String) { s.value = v }
private fun modeA(s: MutableState<String>) = s.value
private fun modeB(s: MutableState<String>) = s.value
private fun setModeA(s: MutableState<String>, v: String) { s.value = v }
private fun setModeB(s: MutableState<String>, v: String) { s.value = v }
private fun setText(s: MutableState<String>, v: String) { s.value = v }
/**
 * MutableIntState stores a primitive int, so the integer setters write intValue.
 */
private fun setLength(s: MutableIntState, v: Int) { s.intValue = v }
private fun setCount(s: MutableIntState, v: Int) { s.intValue = v }
private fun setPrefix(s: MutableState<String>, v: String) { s.value = v }
private fun readName(s: MutableState<String>) = s.value
private fun setName(s: MutableState<String>, v: String) { s.value = v }
private fun setExpanded(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun setValue(s: MutableState<String>, v: String) { s.value = v }

/**
 * Pairs a char mode id with its untranslated label for the code chips.
 */
private class CodeCharSet(val id: String, val label: String)

// The character sets the code chips offer are the generator's modes.
private val CodeCharSets = charModes.map { (id, label) -> CodeCharSet(id, label) }

/**
 * A filter chip whose label is translated with tr and drawn at 12 sp; the caller decides what a
 * click does to the selection.
 */
@Composable
private fun CharChip(label: String, selected: Boolean, onClick: () -> Unit) =
    FilterChip(selected = selected, onClick = onClick, label = { Text(tr(label), fontSize = 12.sp) })

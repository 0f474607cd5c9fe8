/*
 * Renders the sales-point screen as one of two views, chosen by whether a point is being edited: a
 * form that checks and saves a name and place, or a scrolling list with a summary card, filters,
 * one card per point and a footer. Sales records are first narrowed into `filtered` by source and
 * month. That one list feeds the hero totals, the per-point item content and the unassigned count,
 * so every figure on screen uses the same period and source. Changes leave only through onSave,
 * and ticket generation and refreshing are handed to onGenerate and onRefresh. The form's state
 * lives in MutableState holders that are also passed to the per-point items.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.SalesPoint
import com.example.data.SalesPointTag
import com.example.mikhmon.MikhmonScripts
import com.example.mikhmon.RouterOsDateTime
import com.example.ui.RouterReadStatus
import com.example.ui.components.KawarButton
import com.example.ui.components.KawarOutlinedButton
import com.example.ui.components.KawarSegmented
import com.example.ui.components.KawarTextField
import com.example.ui.i18n.tr
import com.example.ui.theme.kawarBg
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary
import com.example.ui.theme.kawarWarning
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Shows the edit form whenever `editing` holds a point, and the list otherwise. Nothing is stored
 * here: saving happens only through the caller's onSave, and both Save and Cancel return to the
 * list by clearing `editing`.
 */
@Composable
fun SalesPointsScreen(
    points: List<SalesPoint>,
    users: List<Map<String, String>>,
    sales: List<MikhmonScripts.SaleRecord>,
    clock: Map<String, String>,
    routerName: String,
    diagnostics: List<RouterReadStatus>,
    onSave: (SalesPoint) -> Unit,
    onGenerate: (String) -> Unit,
    onRefresh: () -> Unit,
    showStats: Boolean = true,
    stock: Map<String, Int>? = null,
    warning: String = "",
    allSales: List<MikhmonScripts.SaleRecord> = emptyList()
) {
    // Each state is kept both as its MutableState holder and as a delegated var. The var is read
    // and written inside this screen. The holder is handed to the per-point item content, which
    // can then reach the same state that decides whether the form is shown and what its fields
    // contain.
    val editingState = remember { mutableStateOf<SalesPoint?>(null) }
    var editing by editingState
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val placeState = remember { mutableStateOf("") }
    var place by placeState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Défaut = ce mois seulement
    var showAllHistory by remember { mutableStateOf(false) }
    // Source : « Tickets » (ticketsMode=true, date du téléphone)
    // ou « Activations » (ticketsMode=false, date du routeur).
    var ticketsMode by remember { mutableStateOf(true) }

    // Filtre par mois courant, sauf si tout l'historique est demandé.
    val filtered = remember(sales, allSales, ticketsMode, showAllHistory, clock) {
        // Tickets mode reads allSales, dated by the phone, and Activations reads sales, dated by
        // the router. The reference month therefore comes from the matching clock: the phone's
        // current date formatted yyyy-MM-dd, or the router clock's "date" entry.
        val src = if (ticketsMode) allSales else sales
        val now = if (ticketsMode) SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
        else clock["date"].orEmpty()
        // The remember keys cover every input of this block, so switching either segmented
        // control, or receiving new sales or a new router clock, recomputes the list. With
        // showAllHistory set, the chosen source list is used unchanged.
        if (showAllHistory) src
        else src.filter { RouterOsDateTime.sameMonth(it.date, now) }
    }

    // A new point starts with a blank name (see the "+ Nouveau" button). That blank name is what
    // selects the "new" title below and hides the archive toggle.
    if (editing != null) {
        Column(
            Modifier.fillMaxSize().background(kawarBg).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                if (editing!!.name.isBlank()) "Nouveau point de vente"
                else "Modifier le point de vente",
                color = kawarTextPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            Text("Ce point utilisera les profils de $routerName.", color = kawarTextSecondary)
            // Typed text is cut to 60 characters as it arrives; the place field below is cut to
            // 80.
            KawarTextField(
                name,
                { name = it.take(60) },
                Modifier.fillMaxWidth(),
                label = { Text("Nom du point de vente") },
                singleLine = true
            )
            KawarTextField(
                place,
                { place = it.take(80) },
                Modifier.fillMaxWidth(),
                label = { Text("Lieu exact") },
                singleLine = true
            )
            // The message appears only after a save attempt has failed validation.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            KawarButton({
                // Validation uses trimmed values, so input made only of whitespace shows the error
                // and nothing is saved. On success the trimmed texts replace name and location in
                // a copy of the point being edited.
                if (name.trim().isBlank() || place.trim().isBlank()) {
                    error = "Indiquez le nom et le lieu."
                } else {
                    onSave(
                        editing!!.copy(
                            name = name.trim(),
                            location = place.trim()
                        )
                    )
                    // Clearing `editing` after onSave switches back to the list on the next
                    // recomposition. The error text stays set until something resets it, as the "+
                    // Nouveau" button does.
                    editing = null
                }
            }, Modifier.fillMaxWidth()) {
                Text("Enregistrer")
            }
            KawarOutlinedButton({ editing = null }, Modifier.fillMaxWidth()) {
                Text("Annuler")
            }
            // Archiving copies the original `editing` value with only the archived flag flipped
            // and saves it at once. Any unsaved changes in the name and place fields are not
            // included.
            if (editing!!.name.isNotBlank()) {
                TextButton({
                    onSave(editing!!.copy(archived = !editing!!.archived))
                    editing = null
                }) {
                    Text(
                        if (editing!!.archived) "Réactiver ce point"
                        else "Archiver sans effacer les rapports"
                    )
                }
            }
        }
    } else {
        LazyColumn(
            Modifier.fillMaxSize().background(kawarBg).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item {
                // An optional caller-supplied warning is shown above the title only when it is not
                // blank.
                if (warning.isNotBlank()) {
                    Text(warning, color = kawarWarning, style = MaterialTheme.typography.bodySmall)
                }
                Text(
                    tr("Points de vente"),
                    color = kawarTextPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
                // With no router connected, routerName is blank; the same condition disables the
                // "+ Nouveau" button below.
                Text(routerName.ifBlank { "Connectez un MikroTik" }, color = kawarTextSecondary)
            }

            // Card hero bleu
            item {
                // Sales count toward the hero totals only when their comment parses as a
                // SalesPointTag. The others are counted in the footer, so the two counts together
                // always equal filtered.size.
                val heroTagged = filtered.filter { SalesPointTag.parse(it.comment) != null }
                Box(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(22.dp))
                        .background(
                            Brush.linearGradient(
                                listOf(
                                    Color(0xFF0B3D91),
                                    Color(0xFF00A3FF)
                                )
                            )
                        )
                        .padding(18.dp)
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(44.dp).clip(RoundedCornerShape(14.dp))
                                .background(androidx.compose.ui.graphics.Color.White.copy(alpha = 0.18f)),
                                contentAlignment = Alignment.Center) {
                                Icon(Icons.Default.Storefront, null, tint = androidx.compose.ui.graphics.Color.White)
                            }
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(tr("Mes points de vente"), color = androidx.compose.ui.graphics.Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                                // The active count covers all non-archived points and ignores both
                                // filters; only the period label follows showAllHistory.
                                Text("${points.count { !it.archived }} actif(s) · ${if (showAllHistory) "tout l'historique" else "ce mois"}",
                                    color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        // 3 tuiles : recettes, ventes attribuées à un point, stock
                        if (showStats) {
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                // Revenue is the sum of the tagged prices, rounded to whole units
                                // with grouping separators, and any commas are then replaced by
                                // spaces. For example, when 12500.0 formats as "12,500", the tile
                                // shows "12 500 F".
                                stat(
                                    "${String.format("%,.0f", heroTagged.sumOf { it.price }).replace(',', ' ')} F",
                                    tr("Recettes"),
                                    Modifier.weight(1.4f)
                                )
                                stat(heroTagged.size.toString(), tr("Ventes"), Modifier.weight(1f))
                                // The stock total adds every value in the map. A null map shows a
                                // dash rather than 0, while an empty map shows 0.
                                stat((stock?.values?.sum()?.toString() ?: "—"), tr("En stock"), Modifier.weight(1f))
                            }
                        }
                        KawarButton(
                            {
                                // Opens the form with a fresh random id and a blank name and
                                // location. It also resets the shared field and error states, so
                                // text from an earlier edit does not carry over.
                                editing = SalesPoint(UUID.randomUUID().toString(), "", "")
                                name = ""
                                place = ""
                                error = null
                            },
                            Modifier.fillMaxWidth(),
                            enabled = routerName.isNotBlank(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.White,
                                contentColor = Color(0xFF0B3D91)
                            )
                        ) {
                            Text(tr("+ Nouveau"))
                        }
                    }
                }
            }

            // Filtre mois + source (Tickets / Activations)
            item {
                // Each option pairs a state value with its label. Choosing one writes that value
                // back, which changes a key of the `filtered` remember and recomputes it.
                KawarSegmented(
                    listOf(false to "Ce mois", true to "Tout l'historique"),
                    showAllHistory,
                    { showAllHistory = it }
                )
                Spacer(Modifier.height(8.dp))
                KawarSegmented(
                    listOf(true to "Tickets", false to "Activations"),
                    ticketsMode,
                    { ticketsMode = it }
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    if (ticketsMode) "Tickets confirmés et inscrits automatiquement par point de vente sur ce téléphone. Paiement bancaire non vérifié."
                    else "Recettes = ventes enregistrées à la première connexion, pas une preuve d'encaissement.",
                    color = kawarTextSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Aucun point de vente
            if (points.isEmpty()) {
                item {
                    // Shown in place of any cards; the footer below still appears.
                    Text("Aucun point de vente.", color = kawarTextSecondary)
                }
            }

            // Items are addressed by index into points. The key and content-type objects receive
            // the list so each index can be matched to its point, and the key comes from that
            // point's id.
            items(
                points.size,
                key = SalesPointItemKey({ (it as SalesPoint).id }, points),
                contentType = SalesPointItemContentType(SalesPointsNoKey(), points),
            ) { index ->
                SalesPointItemContent(points, filtered, stock, showStats, onGenerate, editingState, nameState, placeState, errorState)(this, index)
            }
            item {
                if (showStats) {
                    // Counts the filtered sales whose comment has no parsable SalesPointTag, which
                    // is the complement of heroTagged.
                    val unassigned = filtered.count { SalesPointTag.parse(it.comment) == null }
                    Text(
                        "$unassigned vente(s) sans point de vente identifié.",
                        color = kawarTextSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Refreshing is left entirely to the caller's onRefresh.
                KawarOutlinedButton(onRefresh) {
                    Text("Rafraîchir")
                }
                Text(
                    tr("Les points de vente sont enregistrés sur ce téléphone, séparément par compte et routeur. Les anciens tickets ne sont pas réattribués."),
                    color = kawarTextSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Draws one translucent tile of the hero card: a bold value over a small label. Its width comes
 * from the caller's modifier, so the revenue tile gets weight 1.4 and the other tiles get 1.
 */
@Composable
private fun stat(value: String, label: String, modifier: Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(androidx.compose.ui.graphics.Color.White.copy(alpha = 0.14f))
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            value,
            color = androidx.compose.ui.graphics.Color.White,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.titleLarge
        )
        Text(
            label,
            color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.85f),
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/** One sales point's card: its place, sales, stock, and its edit and generate buttons. */
@Composable
internal fun SalesPointCardContent(
    point: SalesPoint,
    reportsAllowed: Boolean,
    pointSales: List<MikhmonScripts.SaleRecord>,
    stockByPoint: Map<String, Int>?,
    stock: Int,
    onGenerate: (String) -> Unit,
    editing: MutableState<SalesPoint?>,
    name: MutableState<String>,
    location: MutableState<String>,
    error: MutableState<String?>,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Storefront, null)
                    Spacer(Modifier.width(8.dp))
                    Text(point.name, color = kawarTextPrimary, fontWeight = FontWeight.SemiBold)
                }
                Text(point.location, color = kawarTextSecondary)
            }
            // The edit action receives this point together with all four form-state holders, the
            // same holders the screen reads to choose between form and list.
            TextButton(SalesPointsEditAction(point, editing, name, location, error), content = editButtonContent)
        }
        // Sales figures stay behind the reports gate; a missing stock map (no full sync yet) shows a dash.
        if (reportsAllowed) {
            // The sold count and revenue come from pointSales and use the same formatting as the
            // hero revenue. The stock figure is the separately passed per-point count, shown only
            // when the full stock map is present.
            Text(
                "Vendus : ${pointSales.size} · Recette : ${String.format("%,.0f", pointSales.sumOf { it.price }).replace(',', ' ')} F · " +
                    "En stock : ${if (stockByPoint == null) "—" else stock}",
                color = kawarTextPrimary,
            )
        }
        // Generation is enabled only when the point has both a non-blank name and a non-blank
        // location. The action wraps onGenerate together with this point.
        KawarButton(
            SalesPointsGenerateAction(onGenerate, point),
            Modifier.fillMaxWidth(),
            enabled = point.name.isNotBlank() && point.location.isNotBlank(),
            content = generateTicketsButtonContent,
        )
    }
}

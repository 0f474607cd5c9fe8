/*
 * Shows live receive and transmit bitrates for one router interface and plots recent readings as
 * two line charts. The caller passes the latest reading as a pair, with RX first and TX second,
 * plus a timestamp. A LaunchedEffect appends each valid reading to two state lists that keep the
 * last 30 values for the current session name and interface label. The Canvas redraws the lines
 * from those lists. A negative reading or a zero timestamp means no measurement: it is not
 * recorded, and the cards show "Indisponible" for negative values. Refreshing is left entirely to
 * the caller's onRefresh.
 */
package com.example.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.local.RouterSession
import com.example.ui.i18n.tr
import com.example.ui.theme.kawarBg
import com.example.ui.theme.kawarSignal
import com.example.ui.theme.kawarSuccess
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarSurfaceBorder
import com.example.ui.theme.kawarTextMuted
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Both values in trafficStats are read as bits per second by formatBitrate, and trafficUpdatedAt
 * is passed to Date, so it is read as epoch milliseconds. The default of 0L means no reading yet.
 */
@Composable
fun TrafficScreen(
    trafficStats: Pair<Long, Long>,
    session: RouterSession?,
    onRefresh: () -> Unit,
    interfaceName: String = "",
    trafficUpdatedAt: Long = 0L,
    modifier: Modifier = Modifier
) {
    // A blank name falls back to the placeholder. This label is also a remember key, so a name
    // arriving after a blank one starts a fresh history.
    val interfaceLabel = interfaceName.ifBlank { "en attente" }
    // Estrutura para o histórico de pontos do gráfico (últimos 30 pontos)
    val historyRx = remember(session?.name, interfaceLabel) { mutableStateListOf<Long>() }
    // Uses the same keys as historyRx, so both lists always reset together.
    val historyTx = remember(session?.name, interfaceLabel) { mutableStateListOf<Long>() }

    // Registra as leituras a cada medição recebida
    LaunchedEffect(trafficStats, trafficUpdatedAt) {
        // The effect reruns only when the pair or the timestamp changes by equality, so the same
        // values with the same timestamp are not added twice. One negative side skips both lists,
        // which keeps RX and TX the same length so their points line up on the chart.
        if (trafficStats.first >= 0L && trafficStats.second >= 0L && trafficUpdatedAt != 0L) {
            historyRx.add(trafficStats.first)
            // Drops the oldest point once a 31st is added, so each list holds at most 30 readings.
            if (historyRx.size > 30) {
                historyRx.removeAt(0)
            }
            historyTx.add(trafficStats.second)
            if (historyTx.size > 30) {
                historyTx.removeAt(0)
            }
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(kawarBg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // Cabeçalho
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(tr("Moniteur de Trafic Interface"), color = kawarTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Formats the timestamp as a time of day in the device's default locale and time
                // zone. A zero timestamp shows the no-measurement text instead.
                Text(
                    "Interface $interfaceLabel • " + if (trafficUpdatedAt == 0L) {
                        "Aucune mesure reçue"
                    } else {
                        "mesure à " + SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(trafficUpdatedAt))
                    },
                    color = kawarTextMuted,
                    fontSize = 12.sp
                )
            }
            // Only notifies the caller. Nothing local is cleared here; the history resets only
            // through the remember keys.
            IconButton(onClick = onRefresh) {
                Icon(Icons.Default.Refresh, contentDescription = tr("Atualizar Painel"), tint = kawarSignal)
            }
        }
        
        Spacer(modifier = Modifier.height(16.dp))
        
        // Métrias de Velocidade em Tempo Real
        Row(modifier = Modifier.fillMaxWidth()) {
            // Download
            Card(
                modifier = Modifier.weight(1f),
                colors = CardDefaults.cardColors(containerColor = kawarSurface),
                border = CardDefaults.outlinedCardBorder().copy(brush = androidx.compose.ui.graphics.SolidColor(kawarSurfaceBorder))
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(tr("RÉCEPTION (RX)"), color = kawarTextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(6.dp))
                    // Shows the latest raw RX value, not the history, so a negative value reads
                    // "Indisponible" while the chart keeps its older points.
                    Text("↓ ${formatBitrate(trafficStats.first)}", color = kawarSuccess, fontSize = 20.sp, fontWeight = FontWeight.Black)
                    Text(tr("Débit entrant"), color = kawarTextMuted, fontSize = 11.sp)
                }
            }
            
            Spacer(modifier = Modifier.width(12.dp))
            
            // Upload
            Card(
                modifier = Modifier.weight(1f),
                colors = CardDefaults.cardColors(containerColor = kawarSurface),
                border = CardDefaults.outlinedCardBorder().copy(brush = androidx.compose.ui.graphics.SolidColor(kawarSurfaceBorder))
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(tr("ÉMISSION (TX)"), color = kawarTextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(6.dp))
                    // Same as the RX card but for the second value of the pair, drawn in the
                    // signal colour that the TX line also uses.
                    Text("↑ ${formatBitrate(trafficStats.second)}", color = kawarSignal, fontSize = 20.sp, fontWeight = FontWeight.Black)
                    Text(tr("Débit sortant"), color = kawarTextMuted, fontSize = 11.sp)
                }
            }
        }
        
        Spacer(modifier = Modifier.height(20.dp))
        
        // Gráfico
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = kawarSurface),
            border = CardDefaults.outlinedCardBorder().copy(brush = androidx.compose.ui.graphics.SolidColor(kawarSurfaceBorder))
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(tr("GRAPHIQUE DU DÉBIT EN TEMPS RÉEL"), color = kawarTextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                Spacer(modifier = Modifier.height(14.dp))
                
                // Desenho do Gráfico
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(kawarBg)
                        .padding(8.dp)
                ) {
                    // Reads the two snapshot state lists while drawing, so any add or remove in
                    // the effect triggers a redraw.
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        val w = size.width
                        val h = size.height
                        
                        // An empty list falls back to 1 so maxOf still works before any data
                        // arrives.
                        val maxDataVal = (historyRx.maxOrNull() ?: 1L)
                        val maxDataValTx = (historyTx.maxOrNull() ?: 1L)
                        // Both lines share one scale, so RX and TX can be compared directly. The
                        // floor of 100_000 keeps low traffic from filling the height. For example,
                        // a peak of 50_000 bps draws at half the usable height.
                        val absoluteMax = maxOf(maxDataVal, maxDataValTx).toFloat().coerceAtLeast(100_000f)
                        
                        // Eixo horizontal de suporte
                        for (i in 1..3) {
                            // Draws three gridlines at 25%, 50% and 75% of the height, with none
                            // at the edges.
                            val yPos = h * (i / 4f)
                            drawLine(
                                color = kawarSurfaceBorder,
                                start = androidx.compose.ui.geometry.Offset(0f, yPos),
                                end = androidx.compose.ui.geometry.Offset(w, yPos),
                                strokeWidth = 1f
                            )
                        }
                        
                        // Linha de Download (RX)
                        if (historyRx.size > 1) {
                            val rxPath = androidx.compose.ui.graphics.Path()
                            // Spreads the points over the full width whatever their count. With 2
                            // points, stepX is w, so the line runs edge to edge. The size > 1
                            // guard above prevents division by zero.
                            val stepX = w / (historyRx.size - 1)
                            historyRx.forEachIndexed { index, value ->
                                val xPos = stepX * index
                                // Divides a Long by a Float to get a Float ratio, clamps it to
                                // 0..1 and scales it by h - 10 so a peak stays 10 px below the
                                // top. Y grows downward, so the result is subtracted from h. For
                                // example, with h = 164, the maximum value lands at y = 10 and
                                // zero lands at y = 164.
                                val yPos = h - (value / absoluteMax).coerceIn(0f, 1f) * (h - 10f)
                                // The first point opens the path and each later point extends it
                                // with a straight segment.
                                if (index == 0) rxPath.moveTo(xPos, yPos) else rxPath.lineTo(xPos, yPos)
                            }
                            drawPath(
                                path = rxPath,
                                color = kawarSuccess,
                                style = Stroke(width = 3f)
                            )
                        }
                        
                        // Linha de Upload (TX)
                        if (historyTx.size > 1) {
                            val txPath = androidx.compose.ui.graphics.Path()
                            // Computed separately from the RX step, but equal to it while both
                            // lists have the same length.
                            val stepX = w / (historyTx.size - 1)
                            historyTx.forEachIndexed { index, value ->
                                val xPos = stepX * index
                                val yPos = h - (value / absoluteMax).coerceIn(0f, 1f) * (h - 10f)
                                if (index == 0) txPath.moveTo(xPos, yPos) else txPath.lineTo(xPos, yPos)
                            }
                            drawPath(
                                path = txPath,
                                color = kawarSignal,
                                style = Stroke(width = 3f)
                            )
                        }
                    }
                }
                
                Spacer(modifier = Modifier.height(10.dp))
                
                // Legendas do Gráfico
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The legend swatches reuse the line colours so each label matches its
                        // curve.
                        Box(modifier = Modifier.size(8.dp).clip(RoundedCornerShape(2.dp)).background(kawarSuccess))
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(tr("RX (Téléchargement)"), color = kawarTextSecondary, fontSize = 11.sp)
                    }
                    Spacer(modifier = Modifier.width(20.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(modifier = Modifier.size(8.dp).clip(RoundedCornerShape(2.dp)).background(kawarSignal))
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(tr("TX (Envoi)"), color = kawarTextSecondary, fontSize = 11.sp)
                    }
                }
            }
        }
        
        Spacer(modifier = Modifier.height(30.dp))
    }
}

// Função utilitária de formatação de bitrate
private fun formatBitrate(bps: Long): String {
    // A negative value is the unavailable marker that the screen also uses to skip chart points.
    if (bps < 0L) return "Indisponible"
    return when {
        // Uses decimal SI steps with one decimal place. Locale.US forces a dot as the separator.
        // For example, 1_500_000 gives "1.5 Mbps", 2_000 gives "2.0 kbps" and 999 falls through to
        // "999 bps".
        bps >= 1_000_000_000 -> String.format(Locale.US, "%.1f Gbps", bps / 1_000_000_000f)
        bps >= 1_000_000 -> String.format(Locale.US, "%.1f Mbps", bps / 1_000_000f)
        bps >= 1_000 -> String.format(Locale.US, "%.1f kbps", bps / 1_000f)
        else -> "$bps bps"
    }
}

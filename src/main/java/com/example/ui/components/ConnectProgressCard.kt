/*
 * Shows a card that follows one router connection attempt. While connecting it shows the current
 * step, a running timer, an indeterminate bar and the steps already finished with their durations.
 * Once done it shows a one-line summary that fades out after six seconds. The caller passes a
 * progress snapshot and a connecting flag. Two launched effects keep a local clock and a summary
 * flag in step with them, and both the effects and the summary flag are keyed on startedAt, so
 * each new attempt starts from a clean state.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.KawarViewModel
import com.example.ui.i18n.tr
import com.example.ui.theme.kawarSignal
import com.example.ui.theme.kawarSuccess
import com.example.ui.theme.kawarSuccessContainer
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarSurfaceVariant
import com.example.ui.theme.kawarTextMuted
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary
import com.example.ui.theme.kawarWarning

/**
 * Carte de suivi de la connexion : étape en cours et durées des étapes
 * déjà faites pendant la connexion, puis un résumé une fois terminée.
 */
private fun seconds(ms: Long) = String.format(java.util.Locale.FRANCE, "%.1f s", ms / 1000.0)

/**
 * startedAt identifies one attempt. When it changes, showSummary is recreated as false and both
 * effects are cancelled and relaunched.
 */
@Composable
fun ConnectProgressCard(
    progress: KawarViewModel.ConnectProgress,
    connecting: Boolean,
    modifier: Modifier = Modifier,
) {
    // Sampled once on first composition and then refreshed only by the ticker loop, so once
    // connecting stops the elapsed value stays frozen at the last tick.
    val now = remember { mutableLongStateOf(android.os.SystemClock.elapsedRealtime()) }
    // Réinitialisé à chaque nouvelle progression (startedAt distinct).
    var showSummary by remember(progress.startedAt) { mutableStateOf(false) }

    // The loop condition reads the connecting value captured at launch, so it never turns false
    // inside one run. The loop ends because a change of connecting cancels this effect and
    // relaunches it, and the new run's loop does not start.
    LaunchedEffect(connecting, progress.startedAt) {
        // Tick UI du chronomètre toutes les 200 ms — ne consomme aucun appel
        // RouterOS.
        while (connecting) {
            now.longValue = android.os.SystemClock.elapsedRealtime()
            // A 200 ms tick with one decimal shown makes the timer step like 1.0, 1.2, 1.4 s.
            kotlinx.coroutines.delay(200)
        }
    }
    // If a new attempt arrives during the 6 s wait, this run is cancelled and the new key's
    // showSummary already starts false.
    LaunchedEffect(progress.done, progress.startedAt) {
        if (progress.done) {
            showSummary = true
            // Disparition automatique du résumé après 6 s.
            kotlinx.coroutines.delay(6_000)
            // This makes the visibility condition false, so the summary fades out.
            showSummary = false
        }
    }

    // If startedAt is 0, the card is hidden. If connecting, it is visible. If not connecting, it
    // is visible only while done and showSummary are both true, so a finished attempt with done
    // false stays hidden.
    AnimatedVisibility(
        visible = progress.startedAt > 0L && (connecting || (progress.done && showSummary)),
        modifier = modifier,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // Guards against a clock sample older than startedAt, which can happen before the first
        // tick of a new attempt. For example, now 1000 and startedAt 1500 gives 0 rather than
        // -500.
        val elapsed = (now.longValue - progress.startedAt).coerceAtLeast(0L)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .shadow(10.dp, RoundedCornerShape(20.dp))
                .clip(RoundedCornerShape(20.dp))
                .background(kawarSurface)
                .padding(16.dp)
                .testTag("connect-progress"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The branch is chosen by connecting, not by done, so the summary is also what the
            // card shows while it fades out.
            if (connecting) {
                // En cours : étape actuelle + détail de celles déjà faites.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = kawarSignal,
                    )
                    // The weight gives this column the leftover width, which pins the timer text
                    // to the right edge.
                    Column(Modifier.weight(1f)) {
                        // Titre et étape en cours sur deux lignes, le chrono
                        // reste à droite.
                        Text(
                            "${tr("Connexion à")} « ${progress.router} »",
                            color = kawarTextPrimary, fontSize = 14.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        // A blank step falls back to the default label. The ellipsis is added
                        // after translation.
                        Text(
                            "${tr(progress.step.ifBlank { "Connexion en cours" })}…",
                            color = kawarTextSecondary, fontSize = 13.sp,
                        )
                    }
                    // seconds formats with the French locale and one decimal, so 12345 ms shows as
                    // "12,3 s".
                    Text(
                        seconds(elapsed),
                        color = kawarTextMuted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // No progress value is given, so the bar animates indefinitely.
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(4.dp)),
                    color = kawarSignal,
                    trackColor = kawarSurfaceVariant,
                )
                // The preparation step is hidden here and in the short summary, but the summary
                // total still adds its duration.
                progress.timings.filter { it.first != "Préparation de la connexion" }
                    .forEach { (label, ms) ->
                        StepDone(label, ms)
                    }
                // Routeur lent : la connexion continue, on alerte juste de
                // patienter au-delà de 10 s.
                if (elapsed > 10_000L) {
                    // The warning appears after 10 s, so at the 10.2 s tick and later.
                    Text(
                        tr("Le routeur répond lentement (fréquent sur les petits MikroTik RouterOS 6 ou un réseau chargé). La connexion continue, patientez."),
                        color = kawarWarning, fontSize = 12.sp,
                    )
                }
            } else {
                // Terminé : résumé.
                val total = progress.timings.sumOf { it.second }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Box(
                        modifier = Modifier.size(26.dp).clip(CircleShape).background(kawarSuccessContainer),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Filled.Check, contentDescription = null, tint = kawarSuccess, modifier = Modifier.size(16.dp)) }
                    // total adds every timing, including the hidden preparation step, so it can
                    // exceed the sum of the listed steps.
                    Text(
                        "${tr("Connecté à")} « ${progress.router} » ${tr("en")} ${seconds(total)}",
                        color = kawarTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold,
                    )
                }
                // Libellés courts pour tenir sur une ligne d'écran (la
                // progression ci-dessus garde le libellé complet).
                val short = progress.timings.filter { it.first != "Préparation de la connexion" }
                    .map { "${shortLabel(it.first)} ${seconds(it.second)}" }.joinToString(" · ")
                // The parts are joined with " · ", giving text such as "réseau 0,8 s · nom 0,3 s".
                Text(short, color = kawarTextSecondary, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Known long labels are mapped to one French word before translation. Any other label passes
 * through unchanged and is translated as is.
 */
@Composable
private fun shortLabel(s: String) = tr(when (s) {
    "Recherche du routeur sur le réseau" -> "réseau"
    "Lecture du nom du routeur" -> "nom"
    "Sécurisation de la connexion" -> "sécurité"
    "Chargement des tickets et des statistiques" -> "données"
    "Vérification de l'identifiant et du mot de passe" -> "identifiants"
    else -> s
})

@Composable
private fun StepDone(label: String, ms: Long) {
    // One row per finished step: an icon, the translated label, then the duration. A step of
    // exactly 5000 ms is not highlighted, because the check is strictly greater.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Filled.Check, contentDescription = null, tint = kawarSuccess, modifier = Modifier.size(14.dp))
        // The weight lets the label take the free width, so durations line up on the right.
        Text(tr(label), Modifier.weight(1f), color = kawarTextSecondary, fontSize = 12.sp)
        // Une étape lente (> 5 s) est mise en évidence.
        Text(
            seconds(ms),
            color = if (ms > 5_000) kawarWarning else kawarTextMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

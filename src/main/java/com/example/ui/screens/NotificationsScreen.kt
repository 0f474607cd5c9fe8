package com.example.ui.screens

import android.Manifest
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.GppMaybe
import androidx.compose.material.icons.filled.HourglassBottom
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.VpnLock
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.notification.FcmSubscriptionManager
import com.example.notification.HotspotPushMessage
import com.example.notification.HotspotTopic
import com.example.ui.components.KawarSections
import com.example.ui.i18n.tr
import com.example.ui.theme.kawarBg
import com.example.ui.theme.kawarSuccess
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarTextMuted
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.delay

/** Classifies a push message by its topic / id prefix into a labelled, colored kind. */
internal fun kindOf(m: HotspotPushMessage): NoticeKind = when {
    // The id-prefix checks run alongside topic checks, so a message can be classed by its id even
    // when its topic belongs to a later branch.
    m.topic == "update" || m.id.startsWith("release-") ->
        NoticeKind("Mise à jour", Icons.Default.SystemUpdate, Color(0xFF0052D4), Color(0xFFE3EEFF))
    // Order matters: the first match wins. A "release-" id with a "billing" topic is classed as an
    // update, and a "payment-" id with a "vpn" topic is classed as a subscription.
    m.id.startsWith("payment-") || m.topic in setOf("hotspot_expiration", "billing", "payment") ->
        NoticeKind("Abonnement", Icons.Default.WorkspacePremium, Color(0xFF946200), Color(0xFFFFF1DA))
    m.id.startsWith("referral-") ->
        NoticeKind("Parrainage", Icons.Default.CardGiftcard, Color(0xFF7B3FE4), Color(0xFFF1E9FF))
    m.topic in setOf("hotspot_security", "security") ->
        NoticeKind("Sécurité", Icons.Default.GppMaybe, Color(0xFFB42318), Color(0xFFFDE8E8))
    m.topic == "vpn" ->
        NoticeKind("VPN", Icons.Default.VpnLock, Color(0xFF0077C8), Color(0xFFE0F2FE))
    m.topic in setOf("promo", "promos", "hotspot_promos") ->
        NoticeKind("Offre", Icons.Default.LocalOffer, Color(0xFF00873A), Color(0xFFE2F6EB))
    m.topic in setOf("maintenance", "hotspot_maintenance") ->
        NoticeKind("Maintenance", Icons.Default.Build, Color(0xFF3B4C63), Color(0xFFEEF2F8))
    else ->
        NoticeKind("Information", Icons.Default.Campaign, Color(0xFF0E7490), Color(0xFFDDF6FA))
}

/** Relative age of a message, in minutes or hours. */
private fun ago(ts: Long, now: Long): String {
    // The clamp to 0 keeps a timestamp slightly in the future (clock skew) from giving a negative
    // age. Division floors, so 119 s reads "1 min", and 150 min reads "2 h".
    val minutes = ((now - ts) / 60_000L).coerceAtLeast(0L)
    if (minutes < 1L) return "à l'instant"
    // Minutes are whole and clamped at zero, so "< 1" means less than 60 s have passed. Hours are
    // also floored, so 119 min shows "1 h".
    return if (minutes < 60L) "il y a $minutes min" else "il y a ${minutes / 60L} h"
}

/** Time left until the message's 24 h lifetime runs out. */
private fun leftBeforeErase(ts: Long, now: Long): String {
    // Lifetime is 86_400_000 ms, which is 24 h. Past expiry the clamp shows "0 min" instead of a
    // negative count, and the value is floored: 90 s left reads "1 min", and 59 s left reads "0
    // min".
    val minutes = ((ts + 86_400_000L - now) / 60_000L).coerceAtLeast(0L)
    return if (minutes >= 60L) "s'efface dans ${minutes / 60L} h" else "s'efface dans $minutes min"
}

/**
 * "Notifications" as a KAWAR feed of operational notices: each message is classed
 * into a kind (update, VPN, payment, maintenance …), unread ones are bolded with a
 * colored bar, every card shows an age + an "erases in X" countdown, expands in
 * place, and can carry a CTA. Expired messages are pruned whenever the feed changes.
 */
@Composable
fun NotificationsScreen(
    fcmManager: FcmSubscriptionManager,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onRefresh: () -> Unit = {},
    /** Invoked by the CTA of a subscription notice. */
    onNoticeClick: () -> Unit = {},
    /** Invoked by the CTA of an update notice. */
    onNoticeAction: () -> Unit = {},
) {
    val context = LocalContext.current
    val messages by fcmManager.recentNotifications.collectAsState()
    val unreadCount by fcmManager.unread.collectAsState()
    val enabled by fcmManager.isMasterEnabled.collectAsState()
    // Live clock so ages & erase-countdowns tick on an open screen.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }

    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) { fcmManager.setMasterEnabled(true); onRefresh() }
    }
    // Refresh once on open; whenever the feed changes, drop expired messages and
    // update the clock.
    LaunchedEffect(Unit) { onRefresh() }
    // This restarts when the messages value changes and otherwise ticks once a minute, so ages and
    // countdowns stay current while the screen stays open.
    LaunchedEffect(messages) {
        // Pruning shrinks the feed, which changes messages and relaunches this effect once more.
        // The loop settles once nothing is left to prune.
        while (true) {
            fcmManager.pruneExpired()
            now.longValue = System.currentTimeMillis()
            delay(60_000L)
        }
    }
    // Ids already read, recomputed when the feed or the unread count changes.
    val readIds = remember(messages, unreadCount) {
        // isRead is queried outside Compose state. The set is recomputed only when messages or
        // unreadCount change, so a read mark that leaves both unchanged is not reflected.
        messages.filter { fcmManager.isRead(it.id) }.map { it.id }.toSet()
    }

    LazyColumn(
        modifier = modifier.fillMaxSize().background(kawarBg).testTag("notifications"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // ── Inbox hero ──────────────────────────────────────────────────────
        item {
            KawarHeroHeader(
                title = "KAWAR CONNECT+ · " + tr("Notifications"),
                subtitle = tr("Vos messages"),
                status = if (unreadCount > 0) {
                    "$unreadCount " + tr(if (unreadCount > 1) "nouveaux messages" else "nouveau message")
                } else tr("Vous êtes à jour"),
                pill = if (unreadCount > 0) "$unreadCount" else null,
                alert = unreadCount > 0,
            ) {
                // 24h auto-erase notice.
                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Schedule, null, Modifier.size(16.dp), tint = Color(0xFF7FA6FF))
                    Text(tr("Chaque message s'efface automatiquement 24 h après son envoi."),
                        color = Color(0xFF9FB4D9), fontSize = 12.sp)
                }
                // Refresh / mark-all / back chips.
                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    HeroChip(Icons.Default.Refresh, tr("Actualiser"), onRefresh)
                    // The chip shows only while there is something unread, so mark-all is never
                    // offered on an empty unread count.
                    if (unreadCount > 0) {
                        HeroChip(Icons.Default.DoneAll, tr("Tout marquer lu")) {
                            // This marks every message currently in the feed, read or not. It
                            // relies on markRead being harmless for ids that are already read.
                            messages.forEach { fcmManager.markRead(it.id) }
                        }
                    }
                    HeroChip(Icons.Default.ArrowBack, tr("Retour"), onBack)
                }
            }
        }

        // ── Enable toggle + deep-link to Android settings ───────────────────
        item {
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(kawarSurface)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(
                    if (enabled) Icons.Default.NotificationsActive else Icons.Default.NotificationsOff,
                    null, tint = if (enabled) kawarSuccess else kawarTextMuted,
                )
                Column(Modifier.weight(1f)) {
                    Text(tr("Alertes sur ce téléphone"), color = kawarTextPrimary,
                        fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(
                        tr("Réglages Android"),
                        color = KawarSections.vpn.color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable {
                            // The ACTION_APP_NOTIFICATION_SETTINGS screen opens for this package,
                            // so the user can also change alerts there, outside the in-app switch.
                            context.startActivity(
                                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                            )
                        },
                    )
                }
                Switch(checked = enabled, onCheckedChange = { wantOn ->
                    if (wantOn && android.os.Build.VERSION.SDK_INT >= 33) {
                        permLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else fcmManager.setMasterEnabled(wantOn)
                })
            }
        }

        // ── One switch per push topic, usable while alerts are on ────────────
        item {
            val topics by fcmManager.topicSubscriptions.collectAsState()
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(kawarSurface)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                HotspotTopic.entries.forEach { topic ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Column(Modifier.weight(1f)) {
                            Text(tr(topic.title), color = kawarTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text(tr(topic.description), color = kawarTextSecondary, fontSize = 12.sp)
                        }
                        Switch(
                            checked = topics[topic.topicId] ?: topic.defaultEnabled,
                            onCheckedChange = { fcmManager.toggleTopic(topic, it) },
                            enabled = enabled,
                            modifier = Modifier.testTag("topic-${topic.topicId}"),
                        )
                    }
                }
            }
        }

        // ── Feed ─────────────────────────────────────────────────────────────
        if (messages.isEmpty()) {
            item {
                Text(tr("Aucune notification pour le moment."), color = kawarTextMuted, fontSize = 13.sp)
            }
        }
        // Keying by id keeps each card's expanded state tied to its message when pruning removes
        // items above it. Ids must be unique in the list, or LazyColumn throws.
        items(messages.size, key = { messages[it].id }) { index ->
            NotificationItem(messages, index, readIds, fcmManager, onNoticeAction, onNoticeClick, now)
        }
    }
}

/** A small translucent chip used in the hero's refresh / mark-all row. */
@Composable
private fun HeroChip(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(99.dp))
            .background(Color(0x26FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Icon(icon, null, Modifier.size(15.dp), tint = Color.White)
        Spacer(Modifier.width(6.dp))
        Text(label, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun NoticeCard(
    message: HotspotPushMessage,
    kind: NoticeKind,
    unread: Boolean,
    now: Long,
    onClick: () -> Unit,
    action: Pair<String, () -> Unit>?,
) {
    // Expansion is local to the card and is not saved. It resets when the card leaves composition,
    // for example when it scrolls far off screen.
    val expanded = remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(kawarSurface)
            .clickable { expanded.value = !expanded.value; onClick() }
            .height(IntrinsicSize.Min),
    ) {
        // Colored status bar — strong for unread, faint for read.
        Box(
            Modifier.width(5.dp).fillMaxHeight()
                .background(if (unread) kind.color else kind.color.copy(alpha = 0.25f)),
        )
        Row(
            Modifier.weight(1f).padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Icon tile.
            Box(
                Modifier.size(42.dp).clip(RoundedCornerShape(14.dp)).background(kind.tint),
                contentAlignment = Alignment.Center,
            ) { Icon(kind.icon, null, tint = kind.color, modifier = Modifier.size(22.dp)) }

            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The stored label is French and is translated only for display, which keeps
                    // kindOf's labels usable as keys.
                    Text(tr(kind.label).uppercase(), color = kind.color, fontSize = 10.sp,
                        fontWeight = FontWeight.ExtraBold, letterSpacing = 0.8.sp)
                    Text("  ·  " + tr(ago(message.timestamp, now)), color = kawarTextMuted,
                        fontSize = 11.sp, modifier = Modifier.weight(1f))
                    if (unread) Box(Modifier.size(9.dp).clip(CircleShape).background(kind.color))
                }
                Text(message.title, color = kawarTextPrimary, fontSize = 15.sp,
                    fontWeight = if (unread) FontWeight.ExtraBold else FontWeight.Bold,
                    maxLines = if (expanded.value) Int.MAX_VALUE else 2,
                    overflow = TextOverflow.Ellipsis)
                Text(message.body, color = kawarTextSecondary, fontSize = 13.sp, lineHeight = 18.sp,
                    maxLines = if (expanded.value) Int.MAX_VALUE else 3,
                    overflow = TextOverflow.Ellipsis)

                Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.HourglassBottom, null, Modifier.size(13.dp), tint = kawarTextMuted)
                    Text(" " + tr(leftBeforeErase(message.timestamp, now)), color = kawarTextMuted,
                        fontSize = 11.sp, modifier = Modifier.weight(1f))
                    if (action != null) {
                        Text(
                            action.first,
                            modifier = Modifier.clip(RoundedCornerShape(99.dp)).background(kind.tint)
                                .clickable(onClick = action.second)
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                            color = kind.color, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold,
                        )
                    }
                }
            }
        }
    }
}

/*
 * Shows a live view of connected users and related records split into seven tabs, with all data
 * passed in by the caller as lists of string maps. The header offers a refresh button, and a
 * gradient card shows the active user count and their summed traffic. Below that sit a scrollable
 * tab row and the list for the selected tab. The screen remembers only the selected tab index and
 * a search query, and it reports each tab change through onSelectTab. Every list composable shows
 * a centered message instead of a LazyColumn when its list is empty.
 */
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.components.KawarSections
import com.example.ui.components.KawarTextField
import com.example.ui.i18n.tr
import com.example.ui.theme.kawarBg
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarTextMuted
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary

import java.util.Locale

/**
 * Holds no data of its own and only calls back. onKickActive reaches the first tab only, through
 * ActiveUsersList. onRefresh is called as is, so the caller decides what reloading means.
 */
@Composable
fun ActiveScreen(
    activeUsers: List<Map<String, String>>,
    hosts: List<Map<String, String>>,
    cookies: List<Map<String, String>>,
    dhcpLeases: List<Map<String, String>>,
    ipBindings: List<Map<String, String>>,
    systemLogs: List<Map<String, String>>,
    schedulers: List<Map<String, String>>,
    onKickActive: (String) -> Unit,
    onRefresh: () -> Unit,
    onSelectTab: (Int) -> Unit = {},
    subtitle: String = "",
    modifier: Modifier = Modifier,
) {
    // Because the state is remembered, it survives recomposition. It starts at 0 again whenever
    // the screen re-enters composition.
    var selectedTab by remember { mutableStateOf(0) }
    // The order of these labels must match the branches of when(selectedTab) below, because both
    // use the same index from 0 to 6.
    val tabLabels = listOf("Actifs", "Hôtes", "Cookies", "Baux DHCP", "IP Bindings", "Logs", "Tâches")

    // With the Unit key, this runs once each time the screen enters composition and never on
    // recomposition. The caller is therefore told tab 0 at the same moment selectedTab resets to
    // 0.
    LaunchedEffect(Unit) { onSelectTab(0) }

    var searchQuery by remember { mutableStateOf("") }
    // Only its color is read here, as the background of the selected tab chip.
    val active = KawarSections.active

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(kawarBg)
            .padding(horizontal = 16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                tr("Actifs"),
                modifier = Modifier.weight(1f),
                color = kawarTextPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
            )
            // A clickable box is used as the refresh button, and a tap does nothing except call
            // onRefresh.
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(kawarSurface)
                    .clickable(onClick = onRefresh),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Refresh,
                    contentDescription = tr("Rafraîchir"), tint = kawarTextPrimary)
            }
        }

        // Carte hero : utilisateurs connectés + down/up agrégés.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Brush.linearGradient(listOf(Color(0xFF00873A), Color(0xFF00C853))))
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(tr("CONNECTÉS EN CE MOMENT"), color = Color.White.copy(0.9f),
                    fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                Text(activeUsers.size.toString(), color = Color.White,
                    fontSize = 30.sp, fontWeight = FontWeight.Black)
            }
            // A missing or non-numeric counter adds 0. For example, bytes-in "1500" with bytes-out
            // "abc" contributes 1500.
            val total = activeUsers.sumOf {
                (it["bytes-in"]?.toLongOrNull() ?: 0L) + (it["bytes-out"]?.toLongOrNull() ?: 0L)
            }
            Column(horizontalAlignment = androidx.compose.ui.Alignment.End) {
                Text(tr("Données utilisées"), color = Color.White.copy(0.9f), fontSize = 11.sp)
                Text(humanBytes(total), color = Color.White,
                    fontSize = 16.sp, fontWeight = FontWeight.Black)
            }
        }

        // With the default empty subtitle, this line is not shown.
        if (subtitle.isNotBlank()) {
            Text(subtitle, modifier = Modifier.padding(top = 6.dp),
                color = kawarTextSecondary, fontSize = 12.sp)
        }

        // The row scrolls horizontally because seven chips can be wider than the screen.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            tabLabels.forEachIndexed { index, label ->
                val sel = selectedTab == index
                // Only the first chip carries a count. With 12 active users it reads as its label
                // followed by " 12".
                val full = tr(label) + if (index == 0) " ${activeUsers.size}" else ""
                // A click updates the local selection and notifies the caller in the same handler,
                // so both always agree on the index.
                Text(
                    full,
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (sel) active.color else kawarSurface)
                        .clickable { selectedTab = index; onSelectTab(index) }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    color = if (sel) Color.White else kawarTextSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        // The field appears only with more than 5 active users. searchQuery keeps its value while
        // the field is hidden, but the filter in tab 0 ignores it until the field shows again.
        if (selectedTab == 0 && activeUsers.size > 5) {
            KawarTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                placeholder = { Text(tr("Rechercher")) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
            )
        }
        // This note appears on every tab except the first.
        if (selectedTab > 0) {
            Text(
                tr("100 dernières entrées (200 pour les logs), actualisées pendant que cet écran est ouvert."),
                modifier = Modifier.padding(top = 6.dp),
                color = kawarTextMuted, fontSize = 11.sp,
            )
        }

        Spacer(Modifier.height(10.dp))

        when (selectedTab) {
            0 -> {
                // The size check mirrors the condition that shows the field, so with 5 users or
                // fewer the list stays unfiltered even if a query remains. The match is a
                // case-insensitive substring test on user, address or mac-address, using the
                // trimmed query. For example, " aa:bb " matches the MAC "AA:BB:CC:00:11:22". A
                // missing key is read as "", which never contains a non-blank query.
                val filtered = if (searchQuery.isBlank() || activeUsers.size <= 5) activeUsers
                    else activeUsers.filter { u ->
                        listOf("user", "address", "mac-address").any {
                            (u[it] ?: "").contains(searchQuery.trim(), ignoreCase = true)
                        }
                    }
                // The filtered list goes to ActiveUsersList along with onKickActive, so a kick
                // always targets a user that is currently visible.
                ActiveUsersList(filtered, onKickActive)
            }
            1 -> HostsList(hosts)
            2 -> CookiesList(cookies)
            3 -> DhcpList(dhcpLeases)
            4 -> IpBindingsList(ipBindings)
            5 -> LogsList(systemLogs)
            6 -> SchedulersList(schedulers)
        }
    }
}

// binaire (×1024).
private fun humanBytes(b: Long): String = when {
    // The thresholds are 2^30 and 2^20. Gigabytes keep one decimal and use the French locale, so
    // 1_610_612_736 bytes gives "1,5 Go".
    b >= 1_073_741_824 -> String.format(Locale.FRANCE, "%.1f Go", b / 1_073_741_824.0)
    // Integer division truncates, so 1_572_864 bytes gives "1 Mo", and anything under 1024 bytes
    // shows as "0 Ko".
    b >= 1_048_576 -> "${b / 1_048_576} Mo"
    else -> "${b / 1024} Ko"
}

@Composable
private fun ActiveUsersList(
    list: List<Map<String, String>>,
    onKick: (String) -> Unit
) {
    // The early return means no LazyColumn is built for an empty list.
    if (list.isEmpty()) {
        EmptyBox("Aucun utilisateur actif pour le moment.")
        return
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each key falls back from .id to user to the map's hashCode. This keeps an item's state
        // tied to the same entry when a refresh reorders the list, and keys must be unique within
        // the list.
        items(list, key = { it[".id"] ?: it["user"] ?: it.hashCode() }) { u ->
            ActiveUserItem(u, onKick)
        }
    }
}

@Composable
private fun HostsList(list: List<Map<String, String>>) {
    if (list.isEmpty()) {
        EmptyBox("Aucun hôte répertorié.")
        return
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Items are addressed by index without keys, so item state follows position rather than
        // entry. The result of HostsListItemContent(list) is invoked with the item scope and the
        // index.
        items(list.size) { HostsListItemContent(list)(this, it) }
    }
}

@Composable
private fun CookiesList(list: List<Map<String, String>>) {
    if (list.isEmpty()) {
        EmptyBox("Aucun cookie hotspot enregistré.")
        return
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // These items have no key, so on refresh Compose matches them by position.
        items(list) { c -> CookieItem(c) }
    }
}

@Composable
private fun DhcpList(list: List<Map<String, String>>) {
    if (list.isEmpty()) {
        EmptyBox("Aucun bail DHCP actif.")
        return
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // As with hosts, the result of the content builder is called with the item scope and the
        // index, and it has no stable keys.
        items(list.size) { DhcpListItemContent(list)(this, it) }
    }
}

@Composable
private fun IpBindingsList(list: List<Map<String, String>>) {
    if (list.isEmpty()) {
        EmptyBox("Aucun IP binding configuré.")
        return
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Index-based items with no keys, in the same way as the hosts and DHCP lists.
        items(list.size) { IpBindingsItemContent(list)(this, it) }
    }
}

@Composable
private fun LogsList(list: List<Map<String, String>>) {
    if (list.isEmpty()) {
        EmptyBox("Aucun log disponible.")
        return
    }
    // Log rows use tighter 6.dp spacing than the 8.dp of the other lists.
    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items(list.size) { LogsItemContent(list)(this, it) }
    }
}

@Composable
private fun SchedulersList(list: List<Map<String, String>>) {
    if (list.isEmpty()) {
        EmptyBox("Aucune tâche planifiée.")
        return
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // These items have no key, so on refresh Compose matches them by position.
        items(list) { s -> SchedulerItem(s) }
    }
}

@Composable
private fun CookieItem(c: Map<String, String>) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = kawarSurface)) {
        Column(modifier = Modifier.padding(12.dp)) {
            // Any missing user or MAC shows as "N/A" rather than leaving a gap.
            Text("${c["user"] ?: "N/A"} • MAC: ${c["mac-address"] ?: "N/A"}", color = kawarTextPrimary, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            Text("Expire dans : ${c["expires-in"] ?: "-"}", color = kawarTextSecondary, fontSize = 11.sp)
        }
    }
}

@Composable
private fun SchedulerItem(s: Map<String, String>) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = kawarSurface)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(s["name"] ?: "N/A", color = kawarTextPrimary, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            // Only the exact string "true" marks a task as disabled. Any other value, or a missing
            // key, shows it as active.
            val state = if (s["disabled"] == "true") "Désactivée" else "Active"
            Text("Intervalle : ${s["interval"] ?: "-"} • $state", color = kawarTextSecondary, fontSize = 11.sp)
        }
    }
}

@Composable
private fun EmptyBox(message: String) {
    // The message is centered in whatever space the parent column leaves after the spacer.
    Box(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(message, color = kawarTextSecondary, fontSize = 13.sp)
    }
}

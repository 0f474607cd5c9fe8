/*
 * Renders a support conversation and lets the user post new messages into it. The thread is
 * fetched from the repository once on entry, and again after each successful send, into the
 * `messages` state, which the list below renders as chat bubbles. Loading, empty-thread and error
 * states each get their own line of text. The send button builds a small JSON context from the
 * router parameters and passes it with the trimmed message text. A `busy` flag keeps the button
 * disabled while a send and its follow-up reload are in flight.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.CentralRepository
import com.example.data.NetworkSafety
import com.example.data.RouterNames
import com.example.ui.components.KawarTextField
import com.example.ui.i18n.tr
import com.example.ui.theme.kawarBg
import com.example.ui.theme.kawarDanger
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarTextMuted
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun SupportChatScreen(
    repository: CentralRepository,
    routerBoard: String,
    routerOs: String,
    routerName: String,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Each entry is a raw message object read with the opt accessors, so missing keys fall back to
    // defaults instead of throwing.
    var messages by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var text by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()

    // Shared by the first load and the post-send refresh. A fetch failure never throws out of this
    // function: it is turned into a readable message in `error`.
    suspend fun load() {
        runCatching { repository.supportThread() }
            .onSuccess {
                val arr = it.optJSONArray("messages")
                // A missing "messages" array is treated as an empty thread rather than an error.
                messages = if (arr == null) emptyList() else (0 until arr.length()).map { i -> arr.getJSONObject(i) }
                error = null
            }
            .onFailure { error = NetworkSafety.message(it) }
        // Runs after success or failure, so the loading placeholder disappears even when the first
        // fetch fails.
        loading = false
    }

    // Keyed on Unit, so the initial fetch happens once per entry into this composable and not on
    // every recomposition.
    LaunchedEffect(Unit) { load() }
    // Re-keyed on the message count, so the scroll runs when a load brings a different number of
    // messages. An empty list skips it.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size)
    }

    // Remembered so one formatter is reused across recompositions. For example, a message at 9:05
    // on 14 March shows as "14/03 09:05".
    val fmt = remember { SimpleDateFormat("dd/MM HH:mm", Locale.FRANCE) }

    Column(
        Modifier
            .fillMaxSize()
            .background(kawarBg)
            .padding(16.dp),
    ) {
        KawarHeroHeader(
            "NORTHWIND LINK+ · ${tr("Assistance")}",
            tr("Parlez à l'équipe"),
            tr("Panne, configuration MikroTik, abonnement : écrivez-nous, nous répondons ici même."),
        )
        Spacer(Modifier.height(10.dp))

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (loading) {
                item {
                    Text(
                        tr("Chargement..."),
                        color = kawarTextMuted,
                        fontSize = 12.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(18.dp))
                            .background(kawarSurface)
                            .padding(10.dp),
                    )
                }
            }
            // Checks `loading` so the empty-thread prompt never appears alongside the loading
            // placeholder.
            if (!loading && messages.isEmpty()) {
                item {
                    Text(
                        "${tr("Décrivez votre problème : panne, réservation, configuration, abonnement.")}\n${tr("L'équipe vous répond ici.")}",
                        color = kawarTextSecondary,
                        fontSize = 12.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(18.dp))
                            .background(kawarSurface)
                            .padding(12.dp),
                    )
                }
            }
            items(messages) { m ->
                val fromUs = m.optString("from") == "member"
                Row(Modifier.fillMaxWidth(), horizontalArrangement = if (fromUs) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Column(
                        Modifier
                            .widthIn(max = 300.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(if (fromUs) Color(0xFF0052D4) else kawarSurface)
                            .padding(12.dp),
                    ) {
                        // The team label is added only to incoming bubbles.
                        if (!fromUs) Text(tr("Équipe KAWAR"), color = Color(0xFF0052D4), fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                        Text(m.optString("text"), color = if (fromUs) Color.White else kawarTextPrimary, fontSize = 14.sp)
                        Text(
                            fmt.format(Date(m.optLong("at"))),
                            color = if (fromUs) Color.White.copy(alpha = 0.7f) else kawarTextMuted,
                            fontSize = 10.sp,
                        )
                    }
                }
            }
        }

        // Shows the most recent load or send failure. A later successful load clears it.
        error?.let { Text(it, color = kawarDanger, fontSize = 12.sp) }

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            KawarTextField(
                value = text,
                onValueChange = { text = it.take(2000) },
                placeholder = { Text(tr("Votre message...")) },
                modifier = Modifier.weight(1f).testTag("support-text"),
                maxLines = 4,
            )
            FilledIconButton(
                onClick = {
                    busy = true
                    scope.launch {
                        try {
                            // Device context sent along with the message
                            val ctx = JSONObject().put("appVersion", "1.9.8")
                            // Each router field is added only when non-blank and is length-capped,
                            // so empty values are omitted from the context entirely.
                            if (routerBoard.isNotBlank()) ctx.put("board", routerBoard.take(80))
                            // Keeps only the first space-separated token of the OS string; "7.14
                            // (stable)" becomes "7.14".
                            if (routerOs.isNotBlank()) ctx.put("routerOs", routerOs.substringBefore(' ').take(40))
                            if (routerName.isNotBlank()) ctx.put("router", RouterNames.display(routerName).take(120))
                            repository.sendSupport(text.trim(), ctx)
                            // Cleared only after `sendSupport` returns. On failure the catch block
                            // runs instead, so the draft stays in the field for a retry.
                            text = ""
                            // Reloads so the sent message shows up from the server's copy of the
                            // thread. A reload failure is reported through `error` by `load`
                            // itself.
                            load()
                        } catch (e: Exception) {
                            error = NetworkSafety.message(e)
                        } finally {
                            // Runs after success or failure, so the button is re-enabled once
                            // there is non-blank text again.
                            busy = false
                        }
                    }
                },
                enabled = !busy && text.isNotBlank(),
                modifier = Modifier.size(52.dp).testTag("support-send"),
            ) {
                Icon(Icons.Default.Send, contentDescription = null)
            }
        }
    }
}

/*
 * Lets the user edit a hotspot login portal, preview it offline and export it as a ZIP to share.
 * Text settings live in Compose state that is seeded from a JSON draft in per-router
 * SharedPreferences. The draft is written back before each preview and each export. Picked media
 * stays only in memory. The preview renders HotspotPortal's login page in a locked-down WebView,
 * and export runs only inside the callback passed to onAuthorize.
 */
package com.example.ui.screens

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import com.example.data.CentralRepository
import com.example.ui.components.KawarButton
import com.example.ui.components.KawarOutlinedButton
import com.example.ui.components.KawarTextField
import com.example.ui.i18n.tr
import com.example.ui.theme.kawarBg
import com.example.ui.theme.kawarSignal
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary
import com.example.util.HotspotPortal
import com.example.util.PortalSettings
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun PortalBuilderScreen(scopeKey: String, defaultName: String, title: String,
                        onAuthorize: (String, () -> Unit) -> Unit) {
    val context = LocalContext.current
    // Each router id derived from scopeKey gets its own preferences file, and mode 0 keeps it
    // private to the app. Keying remember on scopeKey reloads the draft when the screen switches
    // to another scope.
    val prefs = remember(scopeKey) { context.getSharedPreferences("portal-draft-${CentralRepository.routerId(scopeKey)}", 0) }
    // A missing draft reads as "{}". Stored text that is not valid JSON falls back to an empty
    // object, so every optString below returns its default.
    val saved = remember(scopeKey) { runCatching { JSONObject(prefs.getString("draft", "{}")!!) }.getOrDefault(JSONObject()) }
    // A blank defaultName falls back to a fixed name, but a saved name always wins over both.
    val settings = remember(scopeKey) { mutableStateOf(PortalSettings(saved.optString("name", defaultName.ifBlank { "Mon HotSpot" }),
        saved.optString("welcome", "Connectez-vous à votre espace Wi-Fi."), saved.optString("contact", ""),
        saved.optString("tariffs", "1 heure • 200 F CFA\n24 heures • 500 F CFA"),
        saved.optString("accent", "#167C80"), saved.optString("location", ""))) }
    // Image and video bytes are never written to the draft and are dropped when scopeKey changes
    // or the screen leaves composition.
    val image = remember(scopeKey) { mutableStateOf<ByteArray?>(null) }
    val video = remember(scopeKey) { mutableStateOf<ByteArray?>(null) }
    // These three are not keyed on scopeKey, so a message or busy flag carries over if the scope
    // changes while this screen stays composed.
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }; val preview = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // OpenDocument returns null when the user cancels, and then nothing runs.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        // The picker's own checks: type, size, MP4 signature, image decoding.
        if (uri != null) scope.launch { handlePickedMedia(context, uri, busy, video, image, message) }
    }
    // Preview replaces the whole editor. The settings state is remembered above this branch, so
    // edits survive going to preview and back.
    if (preview.value) Column(Modifier.fillMaxSize()) {
        TextButton(onClick = { preview.value = false }) { Text(tr("Retour à l’édition")) }
        // Offline preview: no scripts, no file or content access, no network loads.
        AndroidView(modifier = Modifier.fillMaxSize(), factory = { ctx -> WebView(ctx).apply {
            // Turning off scripts and file/content access keeps the portal page inert, so it
            // cannot read device files or run code.
            this.settings.javaScriptEnabled = false; this.settings.allowFileAccess = false; this.settings.allowContentAccess = false
            this.settings.blockNetworkLoads = true
            webViewClient = object : WebViewClient() {
                // Returning true cancels every navigation, so links in the portal do nothing
                // inside the preview.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = true
            }
            // With network loads blocked and no base URL, portal.css could not load, so the exact
            // link tag is swapped for inline CSS. If the generated tag differs even slightly, the
            // page renders unstyled.
            loadDataWithBaseURL(null, HotspotPortal.login(settings.value, preview = true).replace(
                "<link rel=\"stylesheet\" href=\"portal.css\">", "<style>${HotspotPortal.css}</style>"), "text/html", "utf-8", null) } },
            onRelease = { view -> view.destroy() })
    } else LazyColumn(Modifier.fillMaxSize().background(kawarBg), contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { Text(tr("STUDIO HOTSPOT"), color = kawarSignal, style = MaterialTheme.typography.labelMedium)
            // A blank title falls back to a fixed heading.
            Text(title.ifBlank { "Votre portail Wi-Fi" }, color = kawarTextPrimary, style = MaterialTheme.typography.headlineMedium)
            Text(tr("Créez une page de connexion locale. Aucun script existant n’est remplacé automatiquement."), color = kawarTextSecondary) }
        // Each field truncates input, pasted text included, to its own limit: 100, 120, 500, 200
        // and 2000 characters for name, location, welcome, contact and tariffs.
        item { KawarTextField(settings.value.name, { settings.value = settings.value.copy(name = it.take(100)) }, modifier = Modifier.fillMaxWidth(), label = { Text(tr("Nom du hotspot")) }) }
        item { KawarTextField(settings.value.location, { settings.value = settings.value.copy(location = it.take(120)) }, modifier = Modifier.fillMaxWidth(), label = { Text(tr("Lieu ou zone Wi-Fi (optionnel)")) }) }
        item { KawarTextField(settings.value.welcome, { settings.value = settings.value.copy(welcome = it.take(500)) }, modifier = Modifier.fillMaxWidth(), label = { Text(tr("Message d’accueil")) }) }
        item { KawarTextField(settings.value.contact, { settings.value = settings.value.copy(contact = it.take(200)) }, modifier = Modifier.fillMaxWidth(), label = { Text(tr("Contact ou instructions")) }) }
        item { KawarTextField(settings.value.tariffs, { settings.value = settings.value.copy(tariffs = it.take(2000)) }, modifier = Modifier.fillMaxWidth(), label = { Text(tr("Tarifs")) }, minLines = 3)
            Text(tr("Textes d’affichage uniquement : ils ne modifient ni prix ni profils du routeur."), color = kawarTextSecondary, style = MaterialTheme.typography.bodySmall) }
        item { Text(tr("Couleur d’accent"), color = kawarTextPrimary); Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip shows as selected only on an exact string match. Typing "#167c80" in
            // lowercase is still valid, but no chip lights up.
            listOf("#167C80" to "Teal", "#315CA8" to "Bleu", "#92531B" to "Ambre").forEach { (value, label) -> FilterChip(selected = settings.value.accent == value,
                onClick = { settings.value = settings.value.copy(accent = value) }, label = { Text(label) }) } }
            // take(7) leaves room for "#" plus six hex digits. The format itself is checked only
            // through the ready flag below.
            KawarTextField(settings.value.accent, { settings.value = settings.value.copy(accent = it.take(7)) }, modifier = Modifier.fillMaxWidth(), label = { Text("Code HTML") }) }
        // The MIME list limits what the picker offers. The button is disabled while busy, so a
        // pick cannot overlap an export or another pick.
        item { KawarOutlinedButton(onClick = { picker.launch(arrayOf("image/jpeg", "image/png", "image/webp", "video/mp4")) }, enabled = !busy.value) { Text(tr("Choisir une image ou une vidéo")) }
            // Both slots are cleared together, since the button appears when either one holds
            // media.
            if (image.value != null || video.value != null) TextButton(onClick = { image.value = null; video.value = null; message.value = "Média retiré." }) { Text(tr("Retirer le média")) }
            Text(tr("5 Mo par image, 20 Mo par vidéo maximum. Vérifiez le stockage réel du MikroTik ; privilégiez une image sur les petits routeurs. Le média reste en mémoire jusqu’à la fermeture de cet écran."), color = kawarTextSecondary, style = MaterialTheme.typography.bodySmall) }
        item { if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (message.value.isNotBlank()) Text(message.value, color = kawarTextSecondary)
            // Both preview and export need a non-blank name and a full "#RRGGBB" match. For
            // example, "#167C80" passes, while "#167C8" or "167C80A" fails.
            val ready = settings.value.name.isNotBlank() && settings.value.accent.matches(Regex("#[0-9a-fA-F]{6}"))
            // The draft is saved before previewing, so the previewed text is also what reloads
            // later. Media is left out.
            KawarOutlinedButton(onClick = { prefs.edit().putString("draft", JSONObject().put("name", settings.value.name).put("welcome", settings.value.welcome)
                .put("contact", settings.value.contact).put("tariffs", settings.value.tariffs).put("accent", settings.value.accent)
                .put("location", settings.value.location).toString()).apply(); preview.value = true }, enabled = ready && !busy.value, modifier = Modifier.fillMaxWidth()) { Text(tr("Aperçu")) }
            // "portalBuilder" is handed to onAuthorize together with a callback, and the ZIP work
            // starts only when that callback is invoked.
            KawarButton(onClick = { onAuthorize("portalBuilder") { scope.launch {
                busy.value = true; message.value = "Préparation du ZIP…"
                // The whole archive is built in memory on the IO dispatcher from the current
                // settings and media, so its size is bounded by the media limits plus the
                // generated files.
                runCatching { val bytes = withContext(Dispatchers.IO) { ByteArrayOutputStream().also { HotspotPortal.zip(HotspotPortal.files(settings.value, image.value, video.value), it) }.toByteArray() }
                    // A fixed name in cacheDir means each export overwrites the previous ZIP.
                    val file = File(context.cacheDir, "kawar-hotspot-portal.zip"); withContext(Dispatchers.IO) { file.writeBytes(bytes) }
                    // The draft is saved only after the ZIP is built and written, so a failed
                    // build leaves the previous draft in place.
                    prefs.edit().putString("draft", JSONObject().put("name", settings.value.name).put("welcome", settings.value.welcome)
                        .put("contact", settings.value.contact).put("tariffs", settings.value.tariffs).put("accent", settings.value.accent)
                        .put("location", settings.value.location).toString()).apply()
                    // The success message below means the chooser was launched, not that the file
                    // was actually sent anywhere.
                    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "application/zip"
                        // The file is shared through a content URI whose authority is the package
                        // name plus ".fileprovider".
                        putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
                        // The read grant lets whichever app is chosen open the content URI.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }, "Exporter le portail"))
                }.onSuccess { message.value = "ZIP prêt à être exporté." }.onFailure { message.value = "Création impossible : ${it.localizedMessage ?: it::class.simpleName}" }
                // runCatching captures any thrown exception, so this line runs after failures too
                // and the buttons are re-enabled.
                busy.value = false
            } } }, enabled = ready && !busy.value, modifier = Modifier.fillMaxWidth()) { Text(tr("Créer et exporter le ZIP")) }
            Text(tr("CHAP pris en charge. Conservez votre configuration HTTPS si elle existe. Le guide du ZIP explique l’installation et le retour arrière."), color = kawarTextSecondary, style = MaterialTheme.typography.bodySmall) }
    }
}

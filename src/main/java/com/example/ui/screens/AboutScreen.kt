/*
 * Renders a scrollable about page from an optional JSON object. Four string fields are read once,
 * then shown in two cards for the about text and the terms, with a terms version line, a support
 * button gated on the phone format, the social links section and a fixed app label. When info is
 * null or a field is absent or blank, the card shows placeholder text instead of being hidden.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.KawarOutlinedButton
import com.example.ui.components.SocialLinksSection
import com.example.ui.i18n.tr
import com.example.ui.theme.kawarBg
import com.example.ui.theme.kawarSignal
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarTextMuted
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary
import com.example.util.KawarLinks
import org.json.JSONObject

@Composable
fun AboutScreen(modifier: Modifier = Modifier, info: JSONObject? = null, title: String = "Mon HotSpot", phone: String = "") {
    val context = LocalContext.current
    // optString yields an empty string for a missing key, so takeIf sends both that and
    // whitespace-only text to the fallback heading. The other three fields stay empty here and are
    // handled at display time.
    val aboutTitle = info?.optString("aboutTitle")?.takeIf(String::isNotBlank) ?: "À propos"
    val aboutBody = info?.optString("aboutBody").orEmpty()
    val terms = info?.optString("termsBody").orEmpty()
    val version = info?.optString("termsVersion").orEmpty()

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(kawarBg)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        Text("$title", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = kawarTextPrimary)
        Text(tr("Informations et conditions"), color = kawarTextSecondary)
        // The lambda's title shadows the screen's title parameter. Each pair is heading to body,
        // so both cards are always drawn.
        listOf(aboutTitle to aboutBody, "Conditions d’utilisation" to terms).forEach { (title, body) ->
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(kawarSurface)) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(title, style = MaterialTheme.typography.titleMedium, color = kawarSignal)
                    Text(body.ifBlank { "Contenu non publié par l’administration centrale." }, style = MaterialTheme.typography.bodyLarge, color = kawarTextPrimary)
                    // The check is on the heading text, so if aboutTitle from info equals the
                    // terms heading, the version line appears under both cards.
                    if (title == "Conditions d’utilisation" && version.isNotBlank()) {
                        Text("Version : $version", style = MaterialTheme.typography.bodySmall, color = kawarTextSecondary)
                    }
                }
            }
        }
        // Support button is shown only for an international number in E.164 form
        if (Regex("\\+[1-9][0-9]{7,14}").matches(phone)) {
            // For phone "+22670123456", which has eleven digits (within the 8 to 15 the regex
            // allows), the link opens wa.me/22670123456, since the path takes the digits without
            // the plus.
            KawarOutlinedButton(onClick = { KawarLinks.open(context, "https://wa.me/${phone.removePrefix("+")}") }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                Text("Contacter l’assistance : ${phone}")
            }
        }
        SocialLinksSection()
        Text("Application 1.9.8", color = kawarTextMuted)
    }
}

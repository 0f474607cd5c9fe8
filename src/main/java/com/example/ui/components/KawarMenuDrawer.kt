/*
 * Builds the navigation menu as a modal bottom sheet. From top to bottom it holds a gradient
 * header with the account email and a subscription shortcut, a four-column grid of frequent pages,
 * titled sections of list rows, a vendor banner, preferences (theme, language, app lock), social
 * links, an optional logout button and a support card. The caller supplies the account, options
 * and a canView predicate. Each grid tile and section row is kept only when canView(role,
 * destination, options) returns true, so one predicate governs both areas. Tiles, rows and the
 * header pill all call go, which passes the chosen destination to onNavigate and then calls
 * onDismiss; currentDestination decides which tile or row is highlighted.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.HealthAndSafety
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.SystemUpdateAlt
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.Web
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.AppOptions
import com.example.data.PanelAccount
import com.example.ui.KawarNavDestination
import com.example.ui.i18n.LanguageSelector
import com.example.ui.i18n.tr
import com.example.ui.theme.KawarThemes
import com.example.ui.theme.kawarAccentBrush
import com.example.ui.theme.kawarBg
import com.example.ui.theme.kawarSignal
import com.example.ui.theme.kawarSignalDark
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarSurfaceBorder
import com.example.ui.theme.kawarTextMuted
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary
import com.example.util.KawarLinks

/**
 * One menu target shared by the grid and the section rows. It holds the destination handed to
 * onNavigate, an untranslated label that QuickTile and MenuRow pass through tr when drawn, and the
 * icon to show.
 */
private data class MenuEntry(
  val dest: KawarNavDestination,
  val label: String,
  val icon: ImageVector,
)

/**
 * Menu en feuille modale : entête « Mon HotSpot » avec l'email du compte,
 * grille des pages fréquentes puis sections filtrées selon le rôle.
 */
@Composable
fun KawarMenuSheet(
  account: PanelAccount?,
  options: AppOptions,
  currentDestination: KawarNavDestination,
  canView: (String, KawarNavDestination, AppOptions) -> Boolean,
  onNavigate: (KawarNavDestination) -> Unit,
  onDismiss: () -> Unit,
  hotspotTitle: String = "Mon HotSpot",
  accountTitle: String = "Mon compte",
  /**
   * Action de déconnexion ; à null, le tiroir n'affiche pas le bouton « Déconnexion ».
   */
  onExtra: (() -> Unit)? = null,
) {
  /**
   * With no account the menu is filtered as role "viewer". This role string is what canView
   * receives and what the super-administrator entry is compared against.
   */
  val role = account?.role ?: "viewer"
  /**
   * Read once here so the link surfaces and the app lock check below can use it in their click
   * lambdas and body.
   */
  val context = LocalContext.current

  // Pages fréquentes, affichées en grille d'icônes.
  val quick = listOf(
    MenuEntry(KawarNavDestination.DASHBOARD, "Accueil", Icons.Default.Dashboard),
    MenuEntry(KawarNavDestination.USERS, "Utilisateurs", Icons.Default.People),
    MenuEntry(KawarNavDestination.GENERATE, "Générer", Icons.Default.ConfirmationNumber),
    MenuEntry(KawarNavDestination.VOUCHERS, "Tickets", Icons.AutoMirrored.Filled.ReceiptLong),
    MenuEntry(KawarNavDestination.REPORTS, "Recettes", Icons.Default.Payments),
    MenuEntry(KawarNavDestination.HEALTH, "Santé", Icons.Default.HealthAndSafety),
    MenuEntry(KawarNavDestination.TOOLS, "Automatiser", Icons.Default.Autorenew),
    MenuEntry(KawarNavDestination.SESSIONS, "Routeurs", Icons.Default.Router),
  ).filter { canView(role, it.dest, options) }

  /**
   * Each pair is a heading and its entries, and SectionLabel translates the headings. The "Mon
   * compte" list uses listOfNotNull, so the super-administrator entry, which is null for any role
   * other than "super", simply drops out. When that entry is present it must still pass canView,
   * which is applied per section at render time.
   */
  val sections = listOf(
    "Réseau & ventes" to listOf(
      MenuEntry(KawarNavDestination.ACTIVE, "Sessions actives & réseau", Icons.Default.WifiTethering),
      MenuEntry(KawarNavDestination.SALES_POINTS, "Points de vente", Icons.Default.Storefront),
      MenuEntry(KawarNavDestination.PROFILES, "Profils & tarifs", Icons.Default.Badge),
      MenuEntry(KawarNavDestination.TRAFFIC, "Trafic en direct", Icons.Default.Timeline),
      MenuEntry(KawarNavDestination.HOTSPOT_WIZARD, "Hotspot neuf (tickets conservés)", Icons.Default.RestartAlt),
      MenuEntry(KawarNavDestination.DOWNGRADE, "Version de RouterOS", Icons.Default.SystemUpdateAlt),
    ),
    "Studio & aide" to listOf(
      MenuEntry(KawarNavDestination.PORTAL, "Studio portail HotSpot", Icons.Default.Web),
      MenuEntry(KawarNavDestination.ASSISTANT, "Assistant local", Icons.Default.SupportAgent),
    ),
    "Mon compte" to listOfNotNull(
      MenuEntry(KawarNavDestination.SUBSCRIPTION, "Mon abonnement & forfaits", Icons.Default.WorkspacePremium),
      MenuEntry(KawarNavDestination.SUPPORT_CHAT, "Assistance directe", Icons.Default.Forum),
      MenuEntry(KawarNavDestination.NOTIFICATIONS, "Notifications", Icons.Default.Notifications),
      MenuEntry(KawarNavDestination.UPDATES, "Mises à jour de l'application", Icons.Default.SystemUpdate),
      MenuEntry(KawarNavDestination.ABOUT, "À propos & conditions", Icons.Default.Info),
      if (role == "super")
        MenuEntry(KawarNavDestination.ACCESS_OPTIONS, "Espace super-administrateur", Icons.Default.AdminPanelSettings) else null,
    ),
  )

  /**
   * Dismissing the sheet itself goes straight to onDismiss. Menu choices close it through go
   * instead, after navigation has been requested.
   */
  ModalBottomSheet(
    onDismissRequest = onDismiss,
    containerColor = kawarBg,
    dragHandle = { BottomSheetDefaults.DragHandle() },
  ) {
    // Scrolls vertically because the stacked sections and preference blocks can be taller than the
    // sheet. The bottom padding keeps the last support card away from the edge.
    Column(
      modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
        .padding(horizontal = 18.dp).padding(bottom = 28.dp),
      verticalArrangement = Arrangement.spacedBy(18.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      // ── Entête de marque : Mon HotSpot + compte ───────────────────────
      Row(
        modifier = Modifier.fillMaxWidth()
          .clip(RoundedCornerShape(20.dp))
          .background(kawarAccentBrush)
          .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // A translucent white circle sits behind the wifi icon so that the icon stands out on the
        // accent gradient.
        Box(
          modifier = Modifier.size(46.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.18f)),
          contentAlignment = Alignment.Center,
        ) {
          Icon(Icons.Default.Wifi, null, modifier = Modifier.size(26.dp), tint = Color.White)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the title and email whatever width is left after the icon and the
        // subscription pill. Long text then ellipsizes instead of pushing the pill off the row.
        Column(modifier = Modifier.weight(1f)) {
          Text(
            hotspotTitle,
            color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
            maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
          )
          // Shows the account email, or the translated "Non connecté" when account is null. The
          // hotspotTitle above is drawn exactly as passed, without tr.
          Text(
            account?.email ?: tr("Non connecté"),
            color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp,
            maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
          )
        }

        // Entrée directe vers la page d'abonnement.
        Surface(
          onClick = { go(onNavigate, onDismiss, KawarNavDestination.SUBSCRIPTION) },
          shape = RoundedCornerShape(50),
          color = Color.White,
        ) {
          Row(Modifier.padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The pill draws its icon and label in the current theme's accentStart color on white,
            // which contrasts with the gradient behind it.
            Icon(Icons.Default.WorkspacePremium, null, Modifier.size(15.dp), tint = KawarThemes.current.accentStart)
            Spacer(Modifier.width(4.dp))
            Text(accountTitle, color = KawarThemes.current.accentStart, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
          }
        }
      }

      // ── Pages fréquentes (grille d'icônes) ──────────────────────────────
      if (quick.isNotEmpty()) {
        // 4 colonnes identiques (weight égal) ; les cases manquantes de la
        // dernière ligne sont comblées par des espaces vides.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
          // chunked(4) splits the visible entries into rows of at most four. For example, seven
          // visible entries give one row of four and one row of three.
          quick.chunked(4).forEach { rowItems ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
              rowItems.forEach { item ->
                QuickTile(
                  entry = item,
                  selected = currentDestination == item.dest,
                  modifier = Modifier.weight(1f),
                  onClick = { go(onNavigate, onDismiss, item.dest) },
                )
              }
              // Pads a short row with weighted spacers so each tile keeps a quarter of the width.
              // The row of three gets one spacer (4 - 3), and a full row gets none.
              repeat(4 - rowItems.size) { Spacer(Modifier.weight(1f)) }
            }
          }
        }
      }

      // ── Sections de navigation ──────────────────────────────────────────
      sections.forEach { (heading, items) ->
        val visible = items.filter { canView(role, it.dest, options) }
        // Skips only this section when canView hides all of its entries, so no empty heading or
        // card is drawn. The other sections still render.
        if (visible.isEmpty()) return@forEach
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
          SectionLabel(heading)
          Column(
            modifier = Modifier.clip(RoundedCornerShape(18.dp)).background(kawarSurface)
              .border(1.dp, kawarSurfaceBorder, RoundedCornerShape(18.dp)),
          ) {
            visible.forEachIndexed { index, item ->
              MenuRow(
                entry = item,
                selected = currentDestination == item.dest,
                onClick = { go(onNavigate, onDismiss, item.dest) },
              )
              // Dividers go between rows only, so none is drawn after the last visible entry.
              if (index != visible.lastIndex) {
                // The 54dp start padding equals MenuRow's 12dp padding plus its 32dp icon tile
                // plus its 10dp spacer. The line therefore starts under the label rather than
                // under the icon.
                HorizontalDivider(
                  modifier = Modifier.padding(start = 54.dp),
                  color = kawarSurfaceBorder,
                )
              }
            }
          }
        }
      }

      // ── Vente WhatsApp mutualisée ──────────────────────────────────────

      Surface(
        onClick = { KawarLinks.open(context, "https://vendor.example") },
        modifier = Modifier.fillMaxWidth().border(1.dp, kawarSignal.copy(alpha = 0.4f), RoundedCornerShape(18.dp)),
        shape = RoundedCornerShape(18.dp), color = kawarSurface,
      ) { Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        // The whole banner is one clickable surface that opens a fixed external link through
        // KawarLinks. Both text lines are kept to one line each and ellipsize.
        Icon(Icons.Default.Storefront, null, Modifier.size(22.dp), tint = kawarSignal); Spacer(Modifier.width(8.dp)); Column(Modifier.weight(1f)) { Text(tr("Commandes routeurs & portail mutualisé"), color = kawarTextPrimary, fontWeight = FontWeight.Bold, maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, softWrap = false); Text(tr("Achat WhatsApp-first, connexion 4G et vue d’ensemble 10 routeurs"), color = kawarTextSecondary, fontSize = 12.sp, maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, softWrap = false) } }
      }


      // ── Préférences : thème, langue et verrouillage biométrique ────
      Column(
        modifier = Modifier.clip(RoundedCornerShape(18.dp)).background(kawarSurface)
          .border(1.dp, kawarSurfaceBorder, RoundedCornerShape(18.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        // The theme and language pickers take no arguments from this menu; they manage their own
        // state.
        ThemePicker()
        LanguageSelector()
        // The dialog's visibility lives in remembered local state, so it starts closed again
        // whenever the sheet is composed anew.
        var biometricOpen by remember { mutableStateOf(false) }
        // Accès rapide au verrouillage biométrique.
        val enabled = AppLockStore.enabled(context)
        // The lock state is read each time this block recomposes. When the lock is enabled, an
        // outlined button says it is active; otherwise a filled button invites the user to set it
        // up. Both buttons open the same settings dialog.
        if (enabled) {
          KawarOutlinedButton(onClick = { biometricOpen = true }, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Default.Fingerprint, null, Modifier.size(20.dp))
            Spacer(Modifier.width(6.dp))
            Text(tr("Accès apps sécurisé (actif)"), maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, softWrap = false)
          }
        } else {
          KawarButton(onClick = { biometricOpen = true }, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Default.Lock, null, Modifier.size(20.dp))
            Spacer(Modifier.width(6.dp))
            Text(tr("Verrouiller certaines applis (biométrie)"), maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, softWrap = false)
          }
        }
        // The dialog clears biometricOpen through its onDismiss, and the sheet stays open
        // underneath it.
        if (biometricOpen) {
          AppLockSettingsDialog(onDismiss = { biometricOpen = false })
        }
      }

      SocialLinksSection()

      // Déconnexion : affichée seulement quand l'appelant fournit onExtra.
      if (onExtra != null) {
        // Closes the sheet before calling onExtra. This is the reverse of go's order, which
        // navigates first and dismisses second.
        KawarOutlinedButton(onClick = { onDismiss(); onExtra() }, modifier = Modifier.fillMaxWidth()) {
          Icon(Icons.Default.Logout, null, Modifier.size(20.dp))
          Spacer(Modifier.width(6.dp))
          Text(tr("Déconnexion"), maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, softWrap = false)
        }
      }

      // ── Assistance (toujours en bas du tiroir) ──────────────────────────
      Surface(
        onClick = { KawarLinks.open(context, KawarLinks.getSupportWhatsApp()) },
        modifier = Modifier.fillMaxWidth().border(1.dp, Color(0xFF25D366).copy(alpha = 0.45f), RoundedCornerShape(18.dp)),
        shape = RoundedCornerShape(18.dp),
        color = kawarSurface,
      ) {
        // The weighted text column pushes the two trailing icons to the right edge, and a tap on
        // the card opens the address returned by KawarLinks.getSupportWhatsApp(). The title
        // "Assistance WhatsApp" is shown untranslated, while the subtitle goes through tr.
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
          Column(modifier = Modifier.weight(1f)) {
            Text("Assistance WhatsApp", color = kawarTextPrimary, fontWeight = FontWeight.Bold, maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, softWrap = false)
            Text(tr("Contacter le développeur"), color = kawarTextSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
          }
          Icon(Icons.Default.ChevronRight, contentDescription = null, tint = kawarTextMuted, modifier = Modifier.size(18.dp))
          Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color(0xFF25D366))
        }
      }
    }
  }
}

/**
 * This is the shared click action for every tile, row and the header pill: it requests the
 * destination first, then closes the sheet. It does not compare dest with currentDestination, so
 * choosing the current page still calls onNavigate.
 */
private fun go(onNavigate: (KawarNavDestination) -> Unit, onDismiss: () -> Unit, dest: KawarNavDestination) {
  onNavigate(dest); onDismiss()
}

/**
 * Section heading: the text is translated first and then upper-cased, so tr receives the heading
 * exactly as it is written in sections.
 */
@Composable
private fun SectionLabel(text: String) {
  Text(
    text = tr(text).uppercase(),
    color = kawarTextSecondary,
    fontSize = 11.sp,
    fontWeight = FontWeight.Bold,
    letterSpacing = 1.2.sp,
    modifier = Modifier.padding(start = 4.dp),
  )
}

/**
 * Draws a rounded square filled with the tint at 13% opacity, with the icon in the full tint. The
 * icon is 55% of size: MenuRow's 32 gives 17.6dp, and the default 38 gives 20.9dp.
 */
@Composable
private fun IconTile(vector: ImageVector, tint: Color, size: Int = 38) {
  Box(
    modifier = Modifier.size(size.dp).clip(RoundedCornerShape(12.dp)).background(tint.copy(alpha = 0.13f)),
    contentAlignment = Alignment.Center,
  ) {
    Icon(vector, null, modifier = Modifier.size((size * 0.55f).dp), tint = tint)
  }
}

/**
 * A grid tile whose caller passes Modifier.weight(1f), so the tiles in a row share its width
 * equally. A selected tile uses a solid signal background and border with a white icon and label.
 * An unselected tile uses the surface background and border, with the icon in the signal color.
 */
@Composable
private fun QuickTile(
  entry: MenuEntry,
  selected: Boolean,
  modifier: Modifier,
  onClick: () -> Unit,
) {
  // Une case de la grille d'accès rapide : icône au-dessus du libellé, sur une
  // seule ligne grâce aux colonnes égales (weight) et à l'ellipsis.
  Column(
    modifier = modifier
      .clip(RoundedCornerShape(18.dp))
      .background(if (selected) kawarSignal else kawarSurface)
      .border(1.dp, if (selected) kawarSignal else kawarSurfaceBorder, RoundedCornerShape(18.dp))
      .clickable(role = Role.Button, onClick = onClick)
      .padding(horizontal = 4.dp, vertical = 9.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    val tint = if (selected) Color.White else kawarSignal
    Box(
      modifier = Modifier.size(34.dp).clip(RoundedCornerShape(11.dp))
        .background(if (selected) Color.White.copy(alpha = 0.20f) else kawarSignal.copy(alpha = 0.12f)),
      contentAlignment = Alignment.Center,
    ) { Icon(entry.icon, null, modifier = Modifier.size(19.dp), tint = tint) }
    Spacer(Modifier.height(5.dp))
    // maxLines = 1 with ellipsis stops a long translated label from making the tile taller, so
    // every tile in a row keeps the same height.
    Text(
      text = tr(entry.label),
      color = if (selected) Color.White else kawarTextPrimary,
      fontSize = 11.sp,
      fontWeight = FontWeight.SemiBold,
      textAlign = TextAlign.Center,
      maxLines = 1,                 // une seule ligne
      overflow = TextOverflow.Ellipsis,
    )
  }
}

@Composable
private fun MenuRow(entry: MenuEntry, selected: Boolean, onClick: () -> Unit) {
  // The 46dp minimum height keeps rows of even height. A selected row gets the kawarSignalDark
  // background; other rows stay transparent, so the section card's surface shows through.
  Row(
    modifier = Modifier.fillMaxWidth().heightIn(min = 46.dp)
      .clickable(role = Role.Button, onClick = onClick)
      .background(if (selected) kawarSignalDark else Color.Transparent)
      .padding(horizontal = 12.dp, vertical = 5.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The icon tile is tinted with the signal color when the row is selected and with the
    // secondary text color otherwise.
    IconTile(entry.icon, if (selected) kawarSignal else kawarTextSecondary, size = 32)
    Spacer(Modifier.width(10.dp))
    // weight(1f) lets the label take the free width so the chevron stays at the right edge. With
    // no maxLines set, a long label wraps and the row grows taller.
    Text(
      text = tr(entry.label), modifier = Modifier.weight(1f),
      color = kawarTextPrimary, fontSize = 14.sp,
      fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
    )
    Icon(Icons.Default.ChevronRight, null, tint = kawarTextMuted, modifier = Modifier.size(18.dp))
  }
}

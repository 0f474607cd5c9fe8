/*
 * Draws the app's bottom navigation bar as a rounded, shadowed strip of equal-width tabs, one per
 * destination plus a trailing menu tab. The tab list is rebuilt on every composition, and the VPN
 * tab is left out when vpnEnabled is false. A tab is highlighted when it matches
 * currentDestination, and the menu tab takes the highlight for any destination without a tab of
 * its own. Tapping a tab calls onNavigate with its destination, or onOpenMenu for the menu tab.
 */
package com.example.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.KawarNavDestination
import com.example.ui.i18n.tr
import com.example.ui.theme.KawarBg
import com.example.ui.theme.KawarSurface
import com.example.ui.theme.KawarTextSecondary

/**
 * Holds no selection state of its own: the highlight comes only from currentDestination, and taps
 * are reported through the two callbacks, so the caller must update currentDestination for the
 * highlight to move.
 */
@Composable
fun KawarBottomNav(
    currentDestination: KawarNavDestination,
    onNavigate: (KawarNavDestination) -> Unit,
    onOpenMenu: () -> Unit,
    modifier: Modifier = Modifier,
    vpnEnabled: Boolean = true
) {
    // The order of the add calls sets the left-to-right tab order, giving six tabs with VPN and
    // five without; the menu entry is the only one with a null destination, which the click
    // handler and the test tag rely on.
    val items = buildList {
        add(NavItem(KawarNavDestination.DASHBOARD, "Accueil", Icons.Default.Home, KawarSections.home))
        add(NavItem(KawarNavDestination.USERS, "Users", Icons.Default.People, KawarSections.users))
        add(NavItem(KawarNavDestination.GENERATE, "Générer", Icons.Default.ConfirmationNumber, KawarSections.generate))
        add(NavItem(KawarNavDestination.ACTIVE, "Actifs", Icons.Default.Wifi, KawarSections.active))
        if (vpnEnabled) {
            add(NavItem(KawarNavDestination.VPN, "VPN", Icons.Default.Shield, KawarSections.vpn))
        }
        add(NavItem(null, "Menu", Icons.Default.Menu, KawarSections.menu))
    }
    // These are the destinations that own a tab. With vpnEnabled false, VPN is missing here, so a
    // currentDestination of VPN makes the menu tab the selected one.
    val destinations = items.mapNotNull { it.destination }
    // The background is applied before navigationBarsPadding, so the bar colour also fills the
    // area behind the system navigation bar while the tabs stay above it.
    Box(modifier
        .fillMaxWidth()
        .background(KawarBg)
        .navigationBarsPadding()
        .padding(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 10.dp)
    ) {
        // The shadow comes before clip so it is drawn outside the rounded shape; clipping first
        // would cut the shadow off.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(74.dp)
                .shadow(
                    elevation = 14.dp,
                    shape = RoundedCornerShape(26.dp),
                    ambientColor = Color(0x330F1B2D),
                    spotColor = Color(0x330F1B2D))
                .clip(RoundedCornerShape(26.dp))
                .background(KawarSurface)
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            items.forEach { item ->
                // The menu entry is selected when the current destination has no entry of its own
                val isSelected = if (item.destination != null) item.destination == currentDestination else currentDestination !in destinations
                val label = tr(item.label)
                // Fades the label colour between the section colour and the secondary text colour
                // whenever this tab's selection changes.
                val textColor by animateColorAsState(if (isSelected) item.section.color else KawarTextSecondary, label = "nav-text")
                // weight(1f) splits the row evenly, so each of six tabs gets a sixth of the inner
                // width. Clipping before clickable keeps the press ripple inside the rounded
                // corners.
                Column(
                    modifier = Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(18.dp)).semantics {
                        selected = isSelected
                        contentDescription = label
                    }.clickable(role = Role.Tab) {
                        // let returns Unit for a non-null destination, so the elvis branch runs
                        // only for the menu entry.
                        item.destination?.let(onNavigate) ?: onOpenMenu()
                    }.testTag("nav-${item.destination?.name?.lowercase() ?: "menu"}"),
                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    // A selected chip gets a shadow tinted with the section colour and a gradient
                    // fill, while an unselected chip gets only the flat tint.
                    Box(
                        Modifier
                            .size(width = 44.dp, height = 34.dp)
                            .then(if (isSelected) Modifier.shadow(8.dp, RoundedCornerShape(13.dp), spotColor = item.section.color) else Modifier)
                            .clip(RoundedCornerShape(13.dp))
                            .then(if (isSelected) Modifier.background(item.section.brush) else Modifier.background(item.section.tint)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The content description is null because the enclosing Column's semantics
                        // already carries the translated label.
                        Icon(item.icon, null, Modifier.size(19.dp), tint = if (isSelected) Color.White else item.section.color)
                    }
                    Spacer(Modifier.height(5.dp))
                    // The label is limited to one line with an ellipsis, so a long translation
                    // cannot push the tab past the bar's fixed 74dp height.
                    Text(label, color = textColor, fontSize = 10.sp, fontWeight = if (isSelected) FontWeight.ExtraBold else FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
        }
    }
}

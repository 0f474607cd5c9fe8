package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.example.ui.i18n.tr

// Content of the button that requests the VPN Pro option.
internal val requestVpnProButtonContent: @Composable RowScope.() -> Unit = 
    @Composable { Text(text = tr("Demander l’option VPN Pro")) }

// Content of the outlined button that disconnects the VPN.
internal val disconnectVpnButtonContent: @Composable RowScope.() -> Unit = 
    @Composable { Text(text = tr("Déconnecter le VPN")) }

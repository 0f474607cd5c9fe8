/*
 * Holds a router session and hands it to its ready callback.
 */
package com.example.ui

import com.example.data.local.RouterSession

internal class RedeemVpnShareReady(private val onReady: (RouterSession) -> Unit, private val session: RouterSession) { fun run() = onReady(session) }

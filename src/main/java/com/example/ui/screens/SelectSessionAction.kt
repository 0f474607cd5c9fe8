package com.example.ui.screens

import com.example.data.local.RouterSession

// ─── Session Item ─────────────────────────────────────────────────────────────

internal class SelectSessionAction(
    private val onSelectSession: (RouterSession) -> Unit,
    private val session: RouterSession
) : () -> Unit { override fun invoke() { onSelectSession(session) } }

package com.example.ui.screens

/**
 * The workspace's three views.
 */
internal enum class StudioView { LIBRARY, EDITOR, PREVIEW }

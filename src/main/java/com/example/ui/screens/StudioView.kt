package com.example.ui.screens

/**
 * Private to this file, so only code in StudioView.kt can use it.
 */
private enum class StudioView { LIBRARY, EDITOR, PREVIEW }

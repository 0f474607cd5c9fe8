package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class UpdatesItemContent(
    private val items: List<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    // Renders one update entry as a bullet line.
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be below items.size, or items[index] throws.
        Text("\u2022 ${items[index]}")
    }
}

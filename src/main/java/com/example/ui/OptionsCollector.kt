/*
 * Parses each emitted option's JSON into the model's AppOptions; a null emission keeps the current
 * options.
 */
package com.example.ui

import com.example.data.AppOptions
import com.example.data.PanelOption

internal class OptionsCollector(private val model: KawarViewModel) : kotlinx.coroutines.flow.FlowCollector<PanelOption?> {
    override suspend fun emit(value: PanelOption?) {
        value?.let { model._options.value = AppOptions.fromJson(it.dataJson) }
    }
}

/*
 * Click action that stores the plan's "id" as the current selection.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SelectOrderAction(
    private val plan: JSONObject,
    private val selection: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selection.value = plan.optString("id")
    }
}

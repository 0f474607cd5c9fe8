package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.SalesPoint

internal class SalesPointsEditAction(
    private val point: SalesPoint,
    private val editing: MutableState<SalesPoint?>,
    private val name: MutableState<String>,
    private val location: MutableState<String>,
    private val error: MutableState<String?>,
) : Function0<Unit> {
    // Loads the point into the edit form and clears any previous error.
    override fun invoke() {
        // Assigning editing first marks which point the form belongs to.
        editing.value = point
        name.value = point.name
        location.value = point.location
        // Clearing the error keeps a message from an earlier edit off the new form.
        error.value = null
    }
}

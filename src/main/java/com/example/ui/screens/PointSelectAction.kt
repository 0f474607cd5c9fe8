/*
 * Click callback that selects a sales point by writing its id into the shared pointIdState;
 * invoking it again leaves the same value.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.SalesPoint

internal class PointSelectAction(
    private val point: SalesPoint,
    private val pointIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        pointIdState.value = point.id
    }
}

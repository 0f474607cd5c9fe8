/*
 * Binds one sales point to the generate callback, so invoking it passes that point's id.
 */
package com.example.ui.screens

import com.example.data.SalesPoint

internal class SalesPointsGenerateAction(
    private val onGenerate: (String) -> Unit,
    private val point: SalesPoint,
) : Function0<Unit> {
    override fun invoke() = onGenerate(point.id)
}

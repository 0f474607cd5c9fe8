/*
 * A no-argument callback that calls onViewReports with the captured profile name.
 */
package com.example.ui.screens

internal class ViewReportsAction(
    private val onViewReports: (String) -> Unit,
    private val pName: String,
) : Function0<Unit> {
    override fun invoke() = onViewReports(pName)
}

/*
 * Saves a family's sales points in the repository under the session's name.
 */
package com.example.ui

import com.example.data.SalesPoint
import com.example.data.local.RouterSession

internal fun KawarViewModel.saveSalesPointEntries(
    family: String,
    session: RouterSession,
    points: List<SalesPoint>
) {
    salesPointRepository.save(family, session.name, points)
}

/*
 * Gives null for every point; a null lazy-list key means position-based keys.
 */
package com.example.ui.screens

import com.example.data.SalesPoint

object PointItemsNullKey : (SalesPoint) -> Any? {
    override fun invoke(item: SalesPoint): Any? = null
}

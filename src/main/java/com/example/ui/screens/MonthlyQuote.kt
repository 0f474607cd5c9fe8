/*
 * Immutable value holding the quote's amounts and a day count; promo may be null.
 */
package com.example.ui.screens

data class MonthlyQuote(
    val amount: Long,
    val base: Long,
    val unit: Long,
    val promo: String?,
    val promoEnds: Long,
    val days: Int
)

/*
 * Turns a per-pair key function into an index lookup over the period items.
 */
package com.example.ui.screens

class PeriodItemsKey(
    private val key: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}

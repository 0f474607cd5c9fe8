/*
 * Orders pairs by their String first element only, ignoring the second value.
 */
package com.example.ui.screens

private class PairFirstComparator<T> : Comparator<Pair<String, T>> {
    override fun compare(
        a: Pair<String, T>,
        b: Pair<String, T>,
    ): Int = kotlin.comparisons.compareValues(a.first, b.first)
}

/*
 * Orders map entries by Double value, largest first, by swapping arguments to compareValues.
 */
package com.example.ui

import java.util.Comparator

import kotlin.comparisons.compareValues

public class ValueDescendingComparator<T> : Comparator<Map.Entry<T, Double>> {
    override fun compare(a: Map.Entry<T, Double>, b: Map.Entry<T, Double>): Int = compareValues(b.value, a.value)
}

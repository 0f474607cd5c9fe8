/*
 * Orders map entries by their list's size, largest first; equal sizes compare as equal.
 */
package com.example.ui

import java.util.Comparator

import kotlin.comparisons.compareValues

public class SizeDescendingComparator<T> : Comparator<Map.Entry<T, List<*>>> {
    override fun compare(a: Map.Entry<T, List<*>>, b: Map.Entry<T, List<*>>): Int =
        compareValues(b.value.size, a.value.size)
}

/*
 * Wraps strings as a Grouping keyed by each string itself, so equal strings share one group.
 */
package com.example.mikrotik

internal class CommentCatalogGrouping(
    private val source: Iterable<String>,
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}

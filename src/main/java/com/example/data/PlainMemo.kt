/*
 * Access-ordered string map that evicts its least recently used entry past 12,000.
 */
package com.example.data

internal class PlainMemo : LinkedHashMap<String, String>(1024, .75f, true) { override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > 12_000 }

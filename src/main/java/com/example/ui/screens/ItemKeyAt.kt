package com.example.ui.screens

import kotlin.jvm.internal.Lambda

// Typed on its items, so one class serves the map lists and any other item type.
class ItemKeyAt<T>(
    private val key: Function1<T, Any?>,
    private val items: List<T>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Looks up the item at index and applies key; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

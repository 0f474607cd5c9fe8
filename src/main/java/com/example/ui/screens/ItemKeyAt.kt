package com.example.ui.screens

import kotlin.jvm.internal.Lambda

class ItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Looks up the item at index and applies key; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

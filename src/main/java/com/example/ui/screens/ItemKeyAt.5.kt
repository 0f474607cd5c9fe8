package com.example.ui.screens

/** Clé de l'élément à l'index donné. */
private class ItemKeyAtE(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the item at index and returns the key computed for it.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

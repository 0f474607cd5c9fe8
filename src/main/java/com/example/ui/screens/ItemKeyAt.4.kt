package com.example.ui.screens

/** Maps an index to the key of the item at that position. */
private class ItemKeyAt(
    private val key: (VariableConfig) -> Any,
    private val items: List<VariableConfig>
) : (Int) -> Any {
    /**
     * The index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

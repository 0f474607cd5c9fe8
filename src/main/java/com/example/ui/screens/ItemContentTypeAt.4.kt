package com.example.ui.screens

/** Maps an index to the content type of the item at that position. */
private class ItemContentTypeAt(
    private val contentType: (VariableConfig) -> Any?,
    private val items: List<VariableConfig>
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

package com.example.ui.screens

/**
 * Default content type for list items: every item maps to null.
 */
private object NullItemKey : (VariableConfig) -> Any? {
    /**
     * One stateless instance serves every list, and null gives all items the same content type.
     */
    override fun invoke(config: VariableConfig): Any? = null
}

package com.example.ui.screens

// Default content type: every item gets none.
class SalesPointsNoKey : Function1<Any?, Any?> {
    /**
     * Ignores the item, so every row shares the one null content type.
     */
    override fun invoke(item: Any?): Any? = null
}

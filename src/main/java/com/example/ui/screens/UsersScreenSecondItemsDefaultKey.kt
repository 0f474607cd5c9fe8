package com.example.ui.screens

// Default content type for lazy items: none.
class UsersScreenSecondItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * Always null, so every item shares the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null

    companion object {
        @JvmField
        val INSTANCE = UsersScreenSecondItemsDefaultKey()
    }
}

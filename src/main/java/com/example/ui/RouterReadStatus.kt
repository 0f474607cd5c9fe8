/*
 * Holds elapsed time, row count, error and loading flag for one read path.
 */
package com.example.ui

data class RouterReadStatus(
    val path: String,
    val elapsedMs: Long = 0,
    val rows: Int = 0,
    val error: String? = null,
    val loading: Boolean = false
)

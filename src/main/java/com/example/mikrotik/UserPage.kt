/*
 * Carries one page of user maps with its page number and total count.
 */
package com.example.mikrotik

data class UserPage(
    val users: List<Map<String, String>>,
    val page: Int,
    val total: Int
)

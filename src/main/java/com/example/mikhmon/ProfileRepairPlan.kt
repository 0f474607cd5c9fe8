/*
 * Holds a repair's old and new script, its message and expiry flag.
 */
package com.example.mikhmon

data class ProfileRepairPlan(val original: String, val replacement: String, val explanation: String, val manageExpiry: Boolean = false)

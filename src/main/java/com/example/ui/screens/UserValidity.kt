/*
 * Holds the state, the remaining text and an optional fraction left.
 */
package com.example.ui.screens

data class UserValidity(val state: UserState, val remaining: String, val fraction: Float?)

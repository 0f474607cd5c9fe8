/*
 * Lifecycle states of a user, each with a French label.
 */
package com.example.ui.screens

enum class UserState(val label: String) { STOCK("Jamais utilisé"), ACTIVE("En cours"), EXHAUSTED("Épuisé"), EXPIRED("Expiré"), DISABLED("Désactivé") }

/*
 * Reports whether a session with this name is already stored.
 */
package com.example.ui

suspend fun KawarViewModel.restoreBackupSessionExists(name: String): Boolean = sessionRepository.getSessionByName(name) != null

/*
 * Saves a session restored from a backup through the session repository.
 */
package com.example.ui

import com.example.data.local.RouterSession

suspend fun KawarViewModel.restoreBackupInsertSession(session: RouterSession) { sessionRepository.insertSession(session) }

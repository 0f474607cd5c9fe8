/*
 * Makes one encrypted full backup. The sealed value is opened into a secret, and sessions and
 * templates are read once from the repository flows. The payload is built, encrypted and saved to
 * a timestamped file. The model's backup state then gets a summary and the path.
 */
package com.example.ui

import kotlinx.coroutines.flow.first

internal class BackupNowAction(private val sealed: String, private val model: KawarViewModel, private val auto: Boolean) {
    suspend fun run() {
        try {
                val secret = com.example.crypto.RouterSecret.open(sealed).toCharArray()
                val payload = com.example.util.FullBackup.build(
                    model.getApplication(),
                    model.localRouterStore,
                    model.sessionRepository.allSessions.first(),
                    model.sessionRepository.allTemplates.first(),
                    model.central.currentUid
                )
                val blob = com.example.util.FullBackup.encrypt(payload, secret)
                // The stamp has minute resolution in a fixed locale, and the auto flag adds
                // "-auto" to the file name.
                val stamp = java.text.SimpleDateFormat("yyyyMMdd-HHmm", java.util.Locale.ROOT).format(java.util.Date())
                val path = com.example.util.FullBackup.save(model.getApplication(), "kawar-sauvegarde${if (auto) "-auto" else ""}-$stamp.kcbak", blob)
                // The last-backup time is written only after save returns, so a failure leaves it
                // unchanged.
                model.backupPrefs.edit().putLong("last", System.currentTimeMillis()).apply()
                val s = com.example.util.FullBackup.summary(payload, blob.size)
                // Size uses integer division, so a 1500-byte blob shows as 1 Ko.
                model.refreshBackupState("Sauvegarde faite : ${s.routers} routeur(s), ${s.rows} donnée(s), ${s.templates} modèle(s) · ${blob.size / 1024} Ko.", path)
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine still stops; any other exception
                // becomes a failure message.
                if (e is kotlinx.coroutines.CancellationException) throw e
                model.refreshBackupState("Sauvegarde impossible : ${e.message}")
            }
        }
}

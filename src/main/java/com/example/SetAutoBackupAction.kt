/*
 * Wraps the auto-backup toggle as a function taking the new enabled flag.
 */
package com.example

import com.example.ui.KawarViewModel

class SetAutoBackupAction(private val viewModel: KawarViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setAutoBackup(enabled)
}

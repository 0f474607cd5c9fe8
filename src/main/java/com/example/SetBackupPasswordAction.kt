/*
 * Wraps the backup password setter as a one-argument function forwarding the password unchanged.
 */
package com.example

import com.example.ui.KawarViewModel

class SetBackupPasswordAction(private val viewModel: KawarViewModel) : (String) -> Unit {
    override fun invoke(password: String) = viewModel.setBackupPassword(password)
}

/*
 * Asks the view model to run an automatic backup if one is due.
 */
package com.example

import com.example.ui.KawarViewModel

fun runAutoBackupCheck(viewModel: KawarViewModel) {
    viewModel.autoBackupIfDue()
}

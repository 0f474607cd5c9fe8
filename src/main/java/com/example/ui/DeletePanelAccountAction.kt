package com.example.ui

import com.example.data.KawarDatabase
import com.example.data.PanelAccount

/**
 * Removing a panel account. The super-admin account cannot be deleted.
 */
internal class DeletePanelAccountAction(
    private val account: PanelAccount,
    private val model: KawarViewModel,
) {

    /** Delete unless this is the super-admin. */
    suspend fun run() {
        // Protect the super-admin account
        if (account.email == KawarDatabase.SUPER_EMAIL) {
            // The check compares the email only, so an account keeping that address is always
            // refused.
            model._operationMessage.value = "Impossible de supprimer le compte super-admin."
            return
        }
        // Only this line touches storage; the refused branch returns before it.
        model.accountDao.deleteAccount(account)
        model._operationMessage.value = "Compte ${account.email} supprimé."
    }
}

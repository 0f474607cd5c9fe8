/*
 * Checks and saves a new super-admin password, reporting the outcome through _operationMessage.
 */
package com.example.ui

import com.example.crypto.MikhmonCipher
import com.example.data.KawarDatabase

suspend fun KawarViewModel.runUpdateSuperPassword(newPass: String) {
        if (newPass.length < 4) {
            _operationMessage.value = "Le mot de passe super doit comporter au moins 4 caractères."
            return
        }
        // With no super account, this returns silently and sets no message.
        val account = accountDao.getAccountByEmail(KawarDatabase.SUPER_EMAIL) ?: return
        accountDao.updateAccount(account.copy(passEnc = MikhmonCipher.encrypt(newPass)))
        _operationMessage.value = "Mot de passe super-admin mis à jour."
    }

/*
 * Validates and stores a panel login. The email is trimmed and lowercased. An empty email or
 * password, or a password under four characters, stops early with a message in the model.
 * Otherwise one PanelAccount is inserted through the model's account DAO, with defaults filled in,
 * and a confirmation is set.
 */
package com.example.ui

import com.example.data.PanelAccount

internal class AddPanelAccountAction(
    private val email: String,
    private val pass: String,
    private val model: KawarViewModel,
    private val name: String,
    private val role: String,
    private val country: String,
    private val routerCount: Int,
) {
    suspend fun addAccount() {
            val cleanEmail = email.trim().lowercase()
            if (cleanEmail.isEmpty() || pass.isEmpty()) {
                model._operationMessage.value = "E-mail et mot de passe requis."
                return
            }
            // Length counts the untrimmed password, so "abc" fails while " abc" passes.
            if (pass.length < 4) {
                model._operationMessage.value = "Le mot de passe doit comporter au moins 4 caractères."
                return
            }
            // A blank name falls back to the cleaned email and a blank country to "Niger". A
            // router count below 1 becomes 1, so -3 stores 1. The password is stored only in
            // encrypted form.
            model.accountDao.insertAccount(
                PanelAccount(
                    email = cleanEmail,
                    name = name.ifEmpty { cleanEmail },
                    passEnc = com.example.crypto.MikhmonCipher.encrypt(pass),
                    role = role,
                    enabled = true,
                    country = country.trim().ifEmpty { "Niger" },
                    routerCount = if (routerCount < 1) 1 else routerCount,
                    updatedAt = System.currentTimeMillis()
                )
            )
            model._operationMessage.value = "Accès enregistré pour $cleanEmail."
        }
}

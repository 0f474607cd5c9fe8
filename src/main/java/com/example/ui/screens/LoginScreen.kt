/*
 * Shows one of three forms in a centred, scrolling column. The code step comes first whenever
 * totpPending is true, then account creation while registering is set, and otherwise the sign-in
 * form. Email is saveable and shared by sign-in and registration, while the password is held with
 * remember only. PendingScreen and ForcedUpdateScreen reuse the same column through NoticePage,
 * each with a fixed title, message and one button. Field masks input for password keyboard types,
 * and CountryField picks from Countries.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.CentralRepository
import com.example.data.Countries
import com.example.ui.components.KawarButton
import com.example.ui.components.KawarLogoBadge
import com.example.ui.components.KawarOutlinedButton
import com.example.ui.components.KawarTextField
import com.example.ui.i18n.AccountLanguageField
import com.example.ui.i18n.LanguageMenuButton
import com.example.ui.i18n.currentLanguage
import com.example.ui.theme.kawarDanger
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary

/** Sign-in, account creation and the second-factor step. */
@Composable
fun LoginScreen(
    busy: Boolean,
    error: String?,
    totpPending: Boolean,
    onLogin: (String, String) -> Unit,
    onRegister: (email: String, password: String, name: String, country: String, language: String) -> Unit,
    onResetPassword: (String) -> Unit,
    onConfirmTotp: (String) -> Unit,
    onCancelTotp: () -> Unit,
) {
    // registering is saveable, so a configuration change keeps the user on the creation form.
    var registering by rememberSaveable { mutableStateOf(false) }
    var email by rememberSaveable { mutableStateOf("") }
    // remember rather than rememberSaveable keeps the password out of saved instance state, so it
    // is lost on a configuration change.
    var password by remember { mutableStateOf("") }

    LoginColumn {
        KawarLogoBadge(size = 120.dp)
        when {
            // The code step takes precedence over both forms, whatever registering holds.
            totpPending -> {
                // code is remembered inside this branch only, so leaving the step and coming back
                // starts from an empty code.
                var code by remember { mutableStateOf("") }
                Text("Code de votre application d'authentification", color = kawarTextPrimary, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                // Input keeps digits only and at most six of them: pasting "12 34-567" leaves
                // "123456".
                Field(code, { code = it.filter(Char::isDigit).take(6) }, "Code à 6 chiffres", KeyboardType.NumberPassword)
                AuthError(error)
                // The code is sent as typed, even when shorter than six digits.
                KawarButton(onClick = { onConfirmTotp(code) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Valider") }
                TextButton(onClick = onCancelTotp) { Text("Annuler") }
            }
            registering -> {
                var name by rememberSaveable { mutableStateOf("") }
                var country by rememberSaveable { mutableStateOf("") }
                // The account language starts at the language currently shown; the remember has no
                // key, so a later change to that language does not reset the choice.
                val shown = currentLanguage()
                var language by remember { mutableStateOf(shown) }
                Text("Créer un compte", color = kawarTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Field(name, { name = it }, "Nom complet")
                Field(email, { email = it }, "E-mail", KeyboardType.Email)
                Field(password, { password = it }, "Mot de passe", KeyboardType.Password)
                CountryField(country) { country = it }
                AccountLanguageField(language, { language = it })
                AuthError(error)
                // onRegister gets the language's code, and the country as the name picked from
                // Countries, or empty if none was chosen.
                KawarButton(
                    onClick = { onRegister(email, password, name, country, language.code) },
                    enabled = !busy, modifier = Modifier.fillMaxWidth(),
                ) { Text("Créer mon compte") }
                TextButton(onClick = { registering = false }) { Text("J'ai déjà un compte") }
            }
            else -> {
                Text("Connexion", color = kawarTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Field(email, { email = it }, "E-mail", KeyboardType.Email)
                Field(password, { password = it }, "Mot de passe", KeyboardType.Password)
                AuthError(error)
                KawarButton(onClick = { onLogin(email, password) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Se connecter") }
                // Password recovery lives on the central service only.
                if (CentralRepository.enabled) {
                    // The reset uses whatever is in the email field, which may be empty.
                    TextButton(onClick = { onResetPassword(email) }, enabled = !busy) { Text("Mot de passe oublié ?") }
                }
                // Switching to registration keeps the email and password already typed.
                KawarOutlinedButton(onClick = { registering = true }, modifier = Modifier.fillMaxWidth()) { Text("Créer un compte") }
            }
        }
        // The language menu appears under every form, including the code step.
        LanguageMenuButton()
    }
}

/** An account that signed in but waits for its approval. */
@Composable
fun PendingScreen(onLogout: () -> Unit) = NoticePage(
    "Compte en attente",
    "Votre compte attend la validation d'un administrateur. Réessayez une fois votre accès confirmé.",
) { KawarOutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("Déconnexion") } }

/** Shown in place of the app while the installed version is below the minimum; it cannot be dismissed. */
@Composable
fun ForcedUpdateScreen(onDownload: () -> Unit) = NoticePage(
    "Mise à jour obligatoire",
    "Cette version de l'application n'est plus acceptée. Installez la nouvelle version pour continuer.",
) { KawarButton(onClick = onDownload, modifier = Modifier.fillMaxWidth()) { Text("Télécharger la mise à jour") } }

/**
 * Shared layout for the notice pages: logo, title, centred message, then the single action the
 * caller supplies.
 */
@Composable
private fun NoticePage(title: String, message: String, action: @Composable () -> Unit) {
    LoginColumn {
        KawarLogoBadge(size = 120.dp)
        Text(title, color = kawarTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(message, color = kawarTextSecondary, textAlign = TextAlign.Center)
        action()
    }
}

@Composable
private fun LoginColumn(content: @Composable () -> Unit) {
    // The outer Box centres the column when the content is short; verticalScroll lets the content
    // scroll when the height runs out.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { content() }
    }
}

@Composable
private fun Field(value: String, onChange: (String) -> Unit, label: String, type: KeyboardType = KeyboardType.Text) {
    // Both Password and NumberPassword are masked, so the six-digit code is hidden like a
    // password.
    val secret = type == KeyboardType.Password || type == KeyboardType.NumberPassword
    KawarTextField(
        value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(),
        label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type),
    )
}

@Composable
private fun AuthError(error: String?) {
    // A null error draws nothing, so the forms keep their layout until an error arrives.
    if (error != null) Text(error, color = kawarDanger, textAlign = TextAlign.Center)
}

/**
 * Shows the chosen country's label, or "Pays" when none is set, so Countries.label is only called
 * with a non-blank value; picking an entry sends its name and closes the menu.
 */
@Composable
private fun CountryField(country: String, onSelect: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // The Box anchors the dropdown to the button it opens from.
    Box(Modifier.fillMaxWidth()) {
        KawarOutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            Text(if (country.isBlank()) "Pays" else Countries.label(country))
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            Countries.all.forEach { item ->
                DropdownMenuItem(text = { androidx.compose.material3.Text(item.label) }, onClick = { onSelect(item.name); open = false })
            }
        }
    }
}

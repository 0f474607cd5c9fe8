/*
 * Shows a four-digit PIN lock screen with optional fingerprint unlock, and a dialog to create,
 * change or turn off that PIN. Both composables keep the lock state in AppLockStore. The screen
 * asks it to check each full entry and to report the failure count. The dialog saves the PIN and
 * the fingerprint flag, or disables the lock. requestBiometric is shared by both paths on the
 * screen: it runs once on first display when the flag is set, and again from the fingerprint key.
 * Only its success callback is wired, so any other outcome leaves the PIN pad as the way in.
 */
package com.example.ui.components

import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.i18n.tr
import com.example.ui.theme.kawarAccentBrush
import com.example.ui.theme.kawarBg
import com.example.ui.theme.kawarDanger
import com.example.ui.theme.kawarSignal
import com.example.ui.theme.kawarSurface
import com.example.ui.theme.kawarSurfaceBorder
import com.example.ui.theme.kawarTextPrimary
import com.example.ui.theme.kawarTextSecondary

/**
 * Empreinte digitale (API 28+).
 */
fun requestBiometric(context: Context, onOk: () -> Unit) {
    // The platform BiometricPrompt exists from API 28. On older devices this returns without ever
    // calling onOk, so the caller stays on the PIN pad.
    if (Build.VERSION.SDK_INT < 28) return
    val bp = BiometricPrompt.Builder(context)
        .setTitle("KAWAR CONNECT+")
        .setSubtitle("Déverrouillez avec votre empreinte")
        .setNegativeButton("Utiliser le code", context.mainExecutor) { _, _ -> }
        .build()
    // A new CancellationSignal is created and not kept, so nothing here can cancel the prompt.
    // Callbacks run on the main executor, so onOk may change Compose state directly.
    bp.authenticate(
        CancellationSignal(),
        context.mainExecutor,
        object : BiometricPrompt.AuthenticationCallback() {
            // Only success is handled. Failed matches, errors and the "Utiliser le code" button
            // (its listener does nothing) never reach onOk.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                onOk()
            }
        }
    )
}

/** Écran de déverrouillage par code à 4 chiffres. */
@Composable
fun AppLockScreen(onUnlock: () -> Unit, onForgot: () -> Unit) {
    val ctx = LocalContext.current
    // entered holds the digits typed so far, from zero to four characters. error is the message
    // under the dots, and null shows an empty line.
    var entered by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    // Déclenche l'empreinte automatiquement au premier affichage si activée.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once per entry into composition. runCatching swallows any
        // exception from building or showing the prompt, so the pad still works.
        if (AppLockStore.biometric(ctx)) runCatching { requestBiometric(ctx, onUnlock) }
    }

    // Each digit is appended until four are typed, and then AppLockStore.check decides. For
    // example, with "123" entered, press("4") gives "1234" and checks it. On success entered stays
    // at four characters, so the first guard ignores further presses.
    fun press(key: String) {
        if (entered.length >= 4) return
        entered += key
        if (entered.length == 4) {
            if (AppLockStore.check(ctx, entered)) onUnlock()
            else {
                // The message depends on the failure count AppLockStore reports after the check.
                // Five or more gives the "Code oublié" hint, and fewer gives "Code incorrect".
                // Clearing entered either way starts a new attempt.
                error = if (AppLockStore.fails(ctx) >= 5)
                    "Trop d'essais. Utilisez « Code oublié »." else "Code incorrect"
                entered = ""
            }
        }
    }

    // This is read on each recomposition, and a wrong entry triggers one because it changes error
    // and entered. Once failures reach five, digit and delete keys are disabled.
    val canType = AppLockStore.fails(ctx) < 5
    Column(
        Modifier.fillMaxSize().background(kawarBg).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Box(
            Modifier.size(64.dp).clip(CircleShape).background(kawarAccentBrush),
            contentAlignment = Alignment.Center
        ) { Icon(Icons.Default.Lock, null, Modifier.size(30.dp), tint = Color.White) }
        Spacer(Modifier.height(16.dp))
        Text(tr("KAWAR CONNECT+"), color = kawarTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        Text(tr("Entrez votre code à 4 chiffres"), color = kawarTextSecondary)
        Spacer(Modifier.height(20.dp))
        // Points de saisie
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Dot i is lit when i < entered.length. With "12" entered, dots 0 and 1 are lit.
            repeat(4) { i ->
                Box(Modifier.size(16.dp).clip(CircleShape).background(if (i < entered.length) kawarSignal else kawarSurfaceBorder))
            }
        }
        // The single space keeps the error line's height, so the pad does not shift when a message
        // appears.
        Text(error ?: " ", color = kawarDanger, fontSize = 13.sp, modifier = Modifier.padding(top = 12.dp))
        Spacer(Modifier.height(12.dp))
        // Pavé numérique
        val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("bio", "0", "del"))
        // The last row holds the tokens "bio" and "del". The when blocks below handle them as
        // actions, not digits.
        rows.forEach { row ->
            Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                row.forEach { key ->
                    val enabled = canType || key == "bio"
                    // "bio" stays clickable after the lockout, so fingerprint remains possible
                    // when typing is blocked.
                    Box(
                        Modifier.size(72.dp).clip(CircleShape)
                            .background(if (key == "bio" || key == "del") Color.Transparent else kawarSurface)
                            .clickable(enabled = enabled) {
                                // dropLast(1) on an empty entry leaves it empty.
                                when (key) {
                                    "del" -> entered = entered.dropLast(1)
                                    "bio" -> runCatching { requestBiometric(ctx, onUnlock) }
                                    else -> press(key)
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // The fingerprint cell draws its icon only when the stored flag is set.
                        // Otherwise it is an empty transparent circle.
                        when (key) {
                            "del" -> Icon(Icons.Default.Backspace, "Effacer", tint = kawarTextSecondary)
                            "bio" -> if (AppLockStore.biometric(ctx)) Icon(Icons.Default.Fingerprint, "Empreinte", tint = kawarSignal, modifier = Modifier.size(34.dp))
                            else -> Text(key, color = kawarTextPrimary, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
        // This button is never disabled, so it remains the exit after five failures.
        TextButton(onClick = onForgot) { Text("Code oublié ? Se reconnecter") }
    }
}

/** Réglage du code (créer / changer) + activation de l'empreinte. */
@Composable
fun AppLockSettingsDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    var p1 by remember { mutableStateOf("") }
    var p2 by remember { mutableStateOf("") }
    // With no lock set yet, the switch starts on, so fingerprint is offered by default at first
    // setup. Otherwise it mirrors the stored flag.
    var bio by remember { mutableStateOf(AppLockStore.biometric(ctx) || !AppLockStore.enabled(ctx)) }
    var err by remember { mutableStateOf<String?>(null) }
    // existing chooses the title and whether the disable button appears.
    val existing = AppLockStore.enabled(ctx)
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Default.Lock, null, tint = kawarSignal) },
        title = { Text(if (existing) "Changer le code de déverrouillage" else "Verrouillage par code") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    tr("Vous ne retaperez plus votre e-mail ni votre mot de passe : nous vous demanderons seulement ce code ou votre empreinte."),
                    color = kawarTextSecondary, fontSize = 13.sp
                )
                // An edit longer than four characters or containing a non-digit is rejected whole.
                // For example, pasting "12a4" leaves the previous value.
                KawarTextField(p1, { if (it.length <= 4 && it.all(Char::isDigit)) p1 = it },
                    label = { Text("Code à 4 chiffres") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true)
                KawarTextField(p2, { if (it.length <= 4 && it.all(Char::isDigit)) p2 = it },
                    label = { Text("Resaisir le code") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true)
                // Below API 28 the switch is hidden, but saving still stores bio with its initial
                // value.
                if (Build.VERSION.SDK_INT >= 28) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(tr("Déverrouiller aussi avec l'empreinte"), Modifier.weight(1f))
                        Switch(checked = bio, onCheckedChange = { bio = it })
                    }
                }
                err?.let { Text(it, color = kawarDanger, fontSize = 12.sp) }
                // Disabling the lock closes the dialog without saving anything typed.
                if (existing) TextButton(onClick = { AppLockStore.disable(ctx); onDismiss() }) { Text("Désactiver le verrouillage") }
            }
        },
        confirmButton = {
            KawarButton(onClick = {
                when {
                    // Length is checked before the match. "123"/"123" gives the length error, and
                    // "1234"/"1235" gives the mismatch. Only a valid pair stores the PIN, then the
                    // flag, then closes.
                    p1.length != 4 -> err = "Le code doit contenir 4 chiffres."
                    p1 != p2 -> err = "Les deux codes ne correspondent pas."
                    else -> { AppLockStore.setPin(ctx, p1); AppLockStore.setBiometric(ctx, bio); onDismiss() }
                }
            }) { Text("Enregistrer") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } }
    )
}

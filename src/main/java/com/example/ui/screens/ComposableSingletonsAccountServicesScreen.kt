package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ShoppingCartCheckout
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.i18n.tr
import com.example.ui.theme.kawarTextSecondary

/**
 * Each value below is built once and then reused, so every call site gets the same lambda instance
 * on every recomposition. That stable identity lets the enclosing layout treat the content slot as
 * unchanged and skip it.
 */
internal object `ComposableSingletons$AccountServicesScreenKt` {
  internal val `lambda$528609864`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(528609864, false) { it: RowScope, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C146@10418L27,146@10393L53:AccountServicesScreen.kt#2thlc2")
    // Skip test for a content lambda with a receiver scope. The body is skipped only when the low
    // flag bit is clear, bit 4 is set, and the composer allows skipping. For example, $changed =
    // 16 gives 16 and 0x11 = 16, so the body can be skipped. $changed = 17 gives 17, so the body
    // must run.
    if ((`$changed` and 0x11) != 16 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        // The first argument must equal the key passed to composableLambdaInstance above, so that
        // trace events line up with this group. Each traceEventStart is matched by the
        // traceEventEnd below, under the same isTraceInProgress check. Both calls must stay
        // together or the trace becomes unbalanced.
        traceEventStart(
            528609864,
            `$changed`,
            -1,
            "com.example.ui.screens.ComposableSingletons\$AccountServicesScreenKt.lambda\$528609864.<anonymous> (AccountServicesScreen.kt:146)"
            )
      }
      // The last argument is a bit mask of parameters left at their defaults, with one bit per
      // parameter starting from the text at bit 0. 131070 is 0x1FFFE: only bit 0 is clear, so only
      // the text is supplied and every other parameter uses its default.
      Text(tr("Actualiser mes droits", `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // On a skip, the composer must still move past this group's recorded slots. Without this
      // call, the group bookkeeping for the following siblings would be misread.
      `$composer`.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-2067127216`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-2067127216, false) { it: RowScope, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C152@11144L34,152@11119L60:AccountServicesScreen.kt#2thlc2")
    if ((`$changed` and 0x11) != 16 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            -2067127216,
            `$changed`,
            -1,
            "com.example.ui.screens.ComposableSingletons\$AccountServicesScreenKt.lambda\$-2067127216.<anonymous> (AccountServicesScreen.kt:152)"
            )
      }
      // Label text is looked up through tr with a fixed key. Editing the French wording changes
      // the key, so any existing translations for it would stop matching.
      Text(tr("Démarrer mes 3 jours d’essai", `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1282942377`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(1282942377, false) { it: LazyItemScope, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C228@16949L105,229@17092L10,228@16924L256:AccountServicesScreen.kt#2thlc2")
    if ((`$changed` and 0x11) != 16 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            1282942377,
            `$changed`,
            -1,
            "com.example.ui.screens.ComposableSingletons\$AccountServicesScreenKt.lambda\$1282942377.<anonymous> (AccountServicesScreen.kt:228)"
            )
      }
      // Mask 65528 is 0xFFF8 with bit 16 also clear. So the text, modifier, color and style are
      // supplied, and everything else is defaulted. The 48 in $changed flags the modifier argument
      // as unchanging, so it is not compared between compositions.
      Text(
        tr("3 jours d'essai gratuit • Paiement vérifié par notre équipe • Vos accès restent liés à votre compte", `$composer`, 6),
        Modifier.padding(vertical = 12.dp),
        kawarTextSecondary,
        0L,
        null,
        null,
        null,
        0L,
        null,
        null,
        0L,
        0,
        false,
        0,
        0,
        null,
        MaterialTheme.typography.bodySmall,
        `$composer`,
        48,
        0,
        65528
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val `lambda$1271456516`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(1271456516, false) { it: LazyItemScope, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C233@17439L42,233@17414L93:AccountServicesScreen.kt#2thlc2")
    if ((`$changed` and 0x11) != 16 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            1271456516,
            `$changed`,
            -1,
            "com.example.ui.screens.ComposableSingletons\$AccountServicesScreenKt.lambda\$1271456516.<anonymous> (AccountServicesScreen.kt:233)"
            )
      }
      // Mask 131066 clears bit 2 as well as bit 0, so the secondary text color is applied along
      // with the text.
      Text(tr("Aucun forfait publié pour le moment.", `$composer`, 6), null, kawarTextSecondary, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131066)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val `lambda$-513946746`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-513946746, false) { it: LazyItemScope, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C276@21502L30,276@21556L10,276@21477L129:AccountServicesScreen.kt#2thlc2")
    if ((`$changed` and 0x11) != 16 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            -513946746,
            `$changed`,
            -1,
            "com.example.ui.screens.ComposableSingletons\$AccountServicesScreenKt.lambda\$-513946746.<anonymous> (AccountServicesScreen.kt:276)"
            )
      }
      // Mask 65530 clears bits 0, 2 and 16: text, color and the titleSmall style are supplied.
      Text(tr("Mes demandes de paiement", `$composer`, 6), null, kawarTextSecondary, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, MaterialTheme.typography.titleSmall, `$composer`, 0, 0, 65530)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * This slot takes no scope parameter, so it uses the two-argument form and the 3-bit skip mask.
   */
  internal val `lambda$1084448128`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1084448128, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C293@22620L27,293@22595L53:AccountServicesScreen.kt#2thlc2")
    // Skip test for a lambda with no scope parameter. $changed = 2 gives 2 and 3 = 2, so the body
    // can be skipped. $changed = 3 has the force bit set, so the body always runs.
    if ((`$changed` and 3) != 2 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            1084448128,
            `$changed`,
            -1,
            "com.example.ui.screens.ComposableSingletons\$AccountServicesScreenKt.lambda\$1084448128.<anonymous> (AccountServicesScreen.kt:293)"
            )
      }
      Text(tr("Confirmer ma commande", `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$1818015163`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1818015163, false) { it: RowScope, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C317@24543L13,317@24518L39:AccountServicesScreen.kt#2thlc2")
    if ((`$changed` and 0x11) != 16 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            1818015163,
            `$changed`,
            -1,
            "com.example.ui.screens.ComposableSingletons\$AccountServicesScreenKt.lambda\$1818015163.<anonymous> (AccountServicesScreen.kt:317)"
            )
      }
      // Same label as the lambda at 234, but each call site keeps its own instance and key.
      // Merging them would make two separate groups share one identity.
      Text(tr("Annuler", `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$709652599`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(709652599, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C321@24723L28,321@24698L54:AccountServicesScreen.kt#2thlc2")
    if ((`$changed` and 3) != 2 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            709652599,
            `$changed`,
            -1,
            "com.example.ui.screens.ComposableSingletons\$AccountServicesScreenKt.lambda\$709652599.<anonymous> (AccountServicesScreen.kt:321)"
            )
      }
      Text(tr("Confirmer mon paiement", `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$1292936690`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1292936690, false) { it: RowScope, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C334@25799L13,334@25774L39:AccountServicesScreen.kt#2thlc2")
    if ((`$changed` and 0x11) != 16 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            1292936690,
            `$changed`,
            -1,
            "com.example.ui.screens.ComposableSingletons\$AccountServicesScreenKt.lambda\$1292936690.<anonymous> (AccountServicesScreen.kt:334)"
            )
      }
      // Same text as at 192. The key stays distinct because each use is its own group.
      Text(tr("Annuler", `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1532568207`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(1532568207, false) { it: LazyItemScope, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C347@26325L18,347@26367L10,347@26300L89,347@26391L85:AccountServicesScreen.kt#2thlc2")
    if ((`$changed` and 0x11) != 16 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            1532568207,
            `$changed`,
            -1,
            "com.example.ui.screens.ComposableSingletons\$AccountServicesScreenKt.lambda\$1532568207.<anonymous> (AccountServicesScreen.kt:347)"
            )
      }
      // Mask 65534 clears bits 0 and 16, so only the text and the titleLarge style are supplied.
      Text(tr("Mises à jour", `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, MaterialTheme.typography.titleLarge, `$composer`, 0, 0, 65534)
      // This string goes straight to Text without tr, so it is shown exactly as written in every
      // language. Changing the displayed version means editing this literal.
      Text("Version installée : 1.9.8 (31)", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val `lambda$-1358514604`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-1358514604, false) { it: LazyItemScope, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C353@26840L154,353@26815L180:AccountServicesScreen.kt#2thlc2")
    if ((`$changed` and 0x11) != 16 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            -1358514604,
            `$changed`,
            -1,
            "com.example.ui.screens.ComposableSingletons\$AccountServicesScreenKt.lambda\$-1358514604.<anonymous> (AccountServicesScreen.kt:353)"
            )
      }
      // This long message also serves as its own tr key. Any change to the wording needs a
      // matching translation entry.
      Text(tr("Aucune version publiée n'a pu être vérifiée. Vérifiez la connexion et la configuration du serveur ; cela ne prouve pas que l'application est à jour.", `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val `lambda$1150818841`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1150818841, false) { it: RowScope, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C366@27898L39,366@27873L65:AccountServicesScreen.kt#2thlc2")
    if ((`$changed` and 0x11) != 16 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            1150818841,
            `$changed`,
            -1,
            "com.example.ui.screens.ComposableSingletons\$AccountServicesScreenKt.lambda\$1150818841.<anonymous> (AccountServicesScreen.kt:366)"
            )
      }
      Text(tr("Ouvrir le téléchargement officiel", `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-1049377255`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1049377255, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C456@34662L17,456@34637L43:AccountServicesScreen.kt#2thlc2")
    if ((`$changed` and 3) != 2 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            -1049377255,
            `$changed`,
            -1,
            "com.example.ui.screens.ComposableSingletons\$AccountServicesScreenKt.lambda\$-1049377255.<anonymous> (AccountServicesScreen.kt:456)"
            )
      }
      Text(tr("Code coupon", `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$-1607361318`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1607361318, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C456@34700L20:AccountServicesScreen.kt#2thlc2")
    if ((`$changed` and 3) != 2 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            -1607361318,
            `$changed`,
            -1,
            "com.example.ui.screens.ComposableSingletons\$AccountServicesScreenKt.lambda\$-1607361318.<anonymous> (AccountServicesScreen.kt:456)"
            )
      }
      // The placeholder is passed as a literal without tr, so it is never translated. The 6 in
      // $changed marks the text argument as static, so it is never compared between compositions.
      Text("KAWAR-XXXXXX", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 6, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$2129621915`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(2129621915, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C457@34756L44:AccountServicesScreen.kt#2thlc2")
    if ((`$changed` and 3) != 2 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            2129621915,
            `$changed`,
            -1,
            "com.example.ui.screens.ComposableSingletons\$AccountServicesScreenKt.lambda\$2129621915.<anonymous> (AccountServicesScreen.kt:457)"
            )
      }
      // The trailing 12 defaults the modifier and tint, bits 2 and 3. The 48 marks the null
      // content description as static.
      Icon(Icons.Default.ConfirmationNumber, null, null, 0L, `$composer`, 48, 12)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$-480773735`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-480773735, false) { it: RowScope, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C458@34969L13,458@34944L39:AccountServicesScreen.kt#2thlc2")
    if ((`$changed` and 0x11) != 16 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            -480773735,
            `$changed`,
            -1,
            "com.example.ui.screens.ComposableSingletons\$AccountServicesScreenKt.lambda\$-480773735.<anonymous> (AccountServicesScreen.kt:458)"
            )
      }
      // Same "Valider" label as at 447. They are kept as separate instances with separate keys.
      Text(tr("Valider", `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-1120124745`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1120124745, false) { it: RowScope, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C471@36252L53,471@36307L28,471@36362L14,471@36337L40:AccountServicesScreen.kt#2thlc2")
    if ((`$changed` and 0x11) != 16 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            -1120124745,
            `$changed`,
            -1,
            "com.example.ui.screens.ComposableSingletons\$AccountServicesScreenKt.lambda\$-1120124745.<anonymous> (AccountServicesScreen.kt:471)"
            )
      }
      // Mask 8 defaults only the tint, so the 18.dp size modifier is used. In $changed, 432 is 48
      // + 384, which marks both the null description and the modifier as static.
      Icon(Icons.Default.Share, null, Modifier.size(18.dp), 0L, `$composer`, 432, 8)
      // The 6 marks the width modifier as static. The 6.dp gap separates the icon from the label
      // in the row.
      Spacer(Modifier.width(6.dp), `$composer`, 6)
      Text(tr("Partager", `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-134839654`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-134839654, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C476@36923L38,476@36898L64:AccountServicesScreen.kt#2thlc2")
    if ((`$changed` and 3) != 2 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            -134839654,
            `$changed`,
            -1,
            "com.example.ui.screens.ComposableSingletons\$AccountServicesScreenKt.lambda\$-134839654.<anonymous> (AccountServicesScreen.kt:476)"
            )
      }
      Text(tr("Code de mon parrain (facultatif)", `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$467115802`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(467115802, false) { it: RowScope, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C477@37140L13,477@37115L39:AccountServicesScreen.kt#2thlc2")
    if ((`$changed` and 0x11) != 16 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            467115802,
            `$changed`,
            -1,
            "com.example.ui.screens.ComposableSingletons\$AccountServicesScreenKt.lambda\$467115802.<anonymous> (AccountServicesScreen.kt:477)"
            )
      }
      Text(tr("Valider", `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$721172752`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(721172752, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C562@44270L32:AccountServicesScreen.kt#2thlc2")
    if ((`$changed` and 3) != 2 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            721172752,
            `$changed`,
            -1,
            "com.example.ui.screens.ComposableSingletons\$AccountServicesScreenKt.lambda\$721172752.<anonymous> (AccountServicesScreen.kt:562)"
            )
      }
      // Remove and Add icons appear here and again at 558 and 579. Each pair has its own keys
      // because each is a different call site.
      Icon(Icons.Default.Remove, null, null, 0L, `$composer`, 48, 12)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$-192102534`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-192102534, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C564@44595L29:AccountServicesScreen.kt#2thlc2")
    if ((`$changed` and 3) != 2 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            -192102534,
            `$changed`,
            -1,
            "com.example.ui.screens.ComposableSingletons\$AccountServicesScreenKt.lambda\$-192102534.<anonymous> (AccountServicesScreen.kt:564)"
            )
      }
      Icon(Icons.Default.Add, null, null, 0L, `$composer`, 48, 12)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$1995319662`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1995319662, false) { it: RowScope, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`,
        "C797@67270L30,797@67302L28,797@67357L24,797@67332L50:AccountServicesScreen.kt#2thlc2")
    if ((`$changed` and 0x11) != 16 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            1995319662,
            `$changed`,
            -1,
            "com.example.ui.screens.ComposableSingletons\$AccountServicesScreenKt.lambda\$1995319662.<anonymous> (AccountServicesScreen.kt:797)"
            )
      }
      Icon(Icons.Default.Chat, null, null, 0L, `$composer`, 48, 12)
      // An 8.dp gap keeps the icon and label apart. The same spacing is used at 536 and 602, so
      // these action buttons stay aligned with each other.
      Spacer(Modifier.width(8.dp), `$composer`, 6)
      Text(tr("Payer via WhatsApp", `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-869991270`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-869991270, false) { it: RowScope, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`,
        "C799@67559L33,799@67594L28,799@67649L15,799@67624L41:AccountServicesScreen.kt#2thlc2")
    if ((`$changed` and 0x11) != 16 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            -869991270,
            `$changed`,
            -1,
            "com.example.ui.screens.ComposableSingletons\$AccountServicesScreenKt.lambda\$-869991270.<anonymous> (AccountServicesScreen.kt:799)"
            )
      }
      Icon(Icons.Default.TaskAlt, null, null, 0L, `$composer`, 48, 12)
      Spacer(Modifier.width(8.dp), `$composer`, 6)
      Text(tr("J'ai payé", `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1042896945`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1042896945, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C837@70362L32:AccountServicesScreen.kt#2thlc2")
    if ((`$changed` and 3) != 2 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            1042896945,
            `$changed`,
            -1,
            "com.example.ui.screens.ComposableSingletons\$AccountServicesScreenKt.lambda\$1042896945.<anonymous> (AccountServicesScreen.kt:837)"
            )
      }
      Icon(Icons.Default.Remove, null, null, 0L, `$composer`, 48, 12)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$-835163897`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-835163897, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C840@70760L29:AccountServicesScreen.kt#2thlc2")
    if ((`$changed` and 3) != 2 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            -835163897,
            `$changed`,
            -1,
            "com.example.ui.screens.ComposableSingletons\$AccountServicesScreenKt.lambda\$-835163897.<anonymous> (AccountServicesScreen.kt:840)"
            )
      }
      Icon(Icons.Default.Add, null, null, 0L, `$composer`, 48, 12)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$-448883677`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-448883677, false) { it: RowScope, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`,
        "C849@71784L46,849@71832L28,849@71887L23,849@71862L49:AccountServicesScreen.kt#2thlc2")
    if ((`$changed` and 0x11) != 16 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            -448883677,
            `$changed`,
            -1,
            "com.example.ui.screens.ComposableSingletons\$AccountServicesScreenKt.lambda\$-448883677.<anonymous> (AccountServicesScreen.kt:849)"
            )
      }
      Icon(Icons.Default.ShoppingCartCheckout, null, null, 0L, `$composer`, 48, 12)
      Spacer(Modifier.width(8.dp), `$composer`, 6)
      Text(tr("Commander l'ajout", `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>
}

package com.example.ui

import com.example.crypto.RouterSecret
import com.example.data.CentralRepository
import com.example.data.NetworkSafety
import com.example.data.VpnShareCrypto
import com.example.data.local.RouterSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/** A shared access on the VPN page: the shown message, the one-time code of a new share, the router's shares. */
data class VpnShareState(
    val busy: Boolean = false, val message: String = "", val error: Boolean = false,
    val code: String? = null, val shares: List<org.json.JSONObject> = emptyList(),
)

/**
 * Côté locataire. Seul le haché du code part vers le conteneur central, qui
 * renvoie la boîte scellée. Les identifiants VPN ne reviennent que chiffrés :
 * ils sont ouverts ici, sur cet appareil.
 */
internal suspend fun KawarViewModel.redeemVpnShareNow(input: String, onReady: (RouterSession) -> Unit) {
    try {
        val code = VpnShareCrypto.normalize(input)
            ?: throw IllegalStateException(
                "Code incomplet : il a la forme KWR-XXXX-XXXX."
            )
        _vpnShare.value = VpnShareState(true, "Vérification du code…")
        val central = this.central

        val response = central.redeemVpnShare(VpnShareCrypto.codeHash(code))

        // Le reste se passe dans cet appareil : le code et les identifiants.
        _vpnShare.value = _vpnShare.value.copy(message = "Ouverture de l'accès chiffré…")
        val opened = VpnShareCrypto.open(code, response.getJSONObject("box"))

        // Ne jamais enregistrer un accès qui ne serait pas celui du routeur annoncé.
        val routerName = response.getString("routerName")
        // The router id is recomputed locally from the announced name, so a box naming one router
        // but carrying another's identity is rejected before anything is stored.
        if (CentralRepository.routerId(routerName) != response.getString("routerId")) {
            throw IllegalStateException("Accès incohérent. Demandez un nouveau code.")
        }
        val ip = opened.getString("ip")
        // Only addresses in 10.76.x.x or 10.78.x.x are accepted; any other host from the opened
        // box is refused.
        if (!Regex("""10\.7[68]\.\d{1,3}\.\d{1,3}""").matches(ip)) {
            throw IllegalStateException("Adresse du routeur invalide.")
        }

        // Réutiliser la fiche existante pour ce routeur plutôt que d'en créer une
        // seconde qui pointerait vers la même adresse.
        val existing = sessionRepository.allSessions.first()
            .find { it.name == routerName }
        // Copying the existing entry keeps its other fields; only the connection details are
        // replaced.
        val session = (existing ?: RouterSession(routerName)).copy(
            iphost = ip,
            userhost = opened.getString("u"),
            passwdhost = RouterSecret.seal(opened.getString("p")),
            apiPort = opened.optInt("port", 8728).toString(),
            ssl = false,
        )
        sessionRepository.insertSession(session)

        // Rafraîchir la console ; un échec ici n'empêche pas l'ajout de l'accès.
        runCatching { central.refresh() }

        _activeSession.value = session
        val owner = response.optString("ownerName").ifBlank { null }
        _vpnShare.value = VpnShareState(
            false,
            "Accès à « $routerName » ajouté${owner?.let { " (partagé par $it)" } ?: ""}. " +
                "Appuyez sur « Connecter ce téléphone ».",
        )
        // The callback runs on the main thread since it may touch UI.
        withContext(Dispatchers.Main) { onReady(session) }
    } catch (e: Exception) {
        // Cancellation must propagate so the coroutine actually stops; only other failures become
        // an error state shown to the user.
        if (e is CancellationException) throw e
        _vpnShare.value = VpnShareState(false, NetworkSafety.message(e), true)
    }
}

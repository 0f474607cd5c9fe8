/*
 * Builds an IOException for a failed router connection, with a French message that names the stage
 * reached, the host and port, and advice chosen from the cause's type. The constructor computes
 * the message once through connectionFailureMessage and keeps the original exception as the
 * chained cause. Only the stage is kept as a property, so callers can branch on it; host, port and
 * timeout appear only in the text.
 */
package com.example.mikrotik

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import javax.net.ssl.SSLException

class RouterConnectionFailure(
    val stage: RouterConnectionStage,
    host: String,
    port: Int,
    timeoutMs: Int,
    cause: Exception,
) : IOException(connectionFailureMessage(stage, host, port, timeoutMs, cause), cause)

private fun connectionFailureMessage(
    stage: RouterConnectionStage,
    host: String,
    port: Int,
    timeoutMs: Int,
    cause: Exception,
): String = buildString {
    append("Connexion MikroTik : ${stage.label} ($host:$port). ")
    /**
     * Only a timeout gets advice specific to the stage; SSL and refused connections get fixed
     * hints, and any other exception type gets the generic interruption text.
     */
    when (cause) {
        is SocketTimeoutException -> {
            // Integer division gives whole seconds, so 2500 ms prints 2 s and any timeout under
            // 1000 ms prints 0 s.
            append("Aucune réponse complète dans le délai de ${timeoutMs / 1000} s. ")
            when (stage) {
                RouterConnectionStage.TCP -> append("Vérifiez le réseau local/VPN, le service API et le pare-feu.")
                RouterConnectionStage.TLS -> append("Vérifiez que SSL/TLS correspond au service et au port configurés.")
                RouterConnectionStage.LOGIN ->
                    append(
                        "Le routeur a reçu la demande mais n'a pas répondu à temps. " +
                            "Causes les plus fréquentes : processeur saturé (vérifiez " +
                            "\u00ab CPU Load \u00bb dans System → Resources ; au-delà de 90 %, " +
                            "utilisez le Booster ou allégez le routeur) ou vérification du compte " +
                            "bloquée par un RADIUS injoignable (System → Users → AAA). " +
                            "Voir \u00ab Réparer la connexion \u00bb ci-dessous."
                    )
                // Identity is read after login, so a timeout at this stage means authentication
                // already succeeded.
                RouterConnectionStage.IDENTITY ->
                    append("L'authentification a réussi, mais la lecture n'a pas abouti. " +
                        "Vérifiez la charge du routeur avant de réessayer.")
            }
        }
        is SSLException -> append("Échec SSL/TLS. Vérifiez le service sécurisé et son certificat. Aucun repli en clair n'a été effectué.")
        is ConnectException -> append("Connexion réseau refusée ou impossible. Vérifiez le service API, son port et le pare-feu.")
        else -> append("Échange interrompu. Vérifiez le service API et réessayez après contrôle du routeur.")
    }
}

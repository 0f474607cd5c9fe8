/*
 * Imports routers from the text of a Mikhmon config.php file and stores each one as a
 * RouterSession. It reports the outcome through the view model's operation message. Parsing,
 * optional central registration and insertion run in order for each router inside one try block.
 * Any exception ends the import with an error message.
 */
package com.example.ui

import com.example.crypto.MikhmonCipher
import com.example.crypto.RouterSecret
import com.example.data.CentralRepository
import com.example.data.RouterSessionRepository
import com.example.data.local.RouterSession
import com.example.mikhmon.ConfigPhpCodec
import kotlinx.coroutines.CoroutineScope

class ImportConfigPhpLambda(
    private val content: String,
    private val model: KawarViewModel
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // Only the router list from the parse result is used by the loop below.
            val (importedRouters, defaultCur) = ConfigPhpCodec.parseConfigPhp(content)
            importedRouters.forEach { router ->
                // Register each imported site centrally when the central repository is enabled.
                if (CentralRepository.enabled) model.central.registerRouter(router.name)
                val session = RouterSession(
                        name = router.name,
                        iphost = router.iphost,
                        userhost = router.userhost,
                        passwdhost = RouterSecret.seal(
                            MikhmonCipher.decrypt(router.passwdhost)
                        ),
                        hotspotname = router.hotspotname,
                        dnsname = router.dnsname,
                        currency = router.currency,
                        areload = router.areload,
                        iface = router.iface,
                        infolp = router.infolp,
                        idleto = router.idleto,
                        livereport = router.livereport,
                        apiPort = router.apiPort,
                        ssl = router.ssl
                    )
                // Sessions are inserted one by one, so those inserted before a failure stay stored
                // even though the error message replaces the success text.
                model.sessionRepository.insertSession(session)
            }
            // The count is the number of parsed routers. This line is reached only if every one
            // was inserted.
            model._operationMessage.value = "${importedRouters.size} sessions importées depuis config.php."
        } catch (e: Exception) {
            model._operationMessage.value = "Erreur d'importation config.php : ${e.message}"
        }
    }
}

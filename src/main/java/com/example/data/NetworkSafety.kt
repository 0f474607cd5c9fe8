/*
 * Turns network and server failures into short French messages for users, and retries transient
 * failures. message walks an error's cause chain to pick one of the fixed texts. It falls back to
 * the error's own message only when sanitize finds no address or technical term in it. retrying
 * relies on isTransient to decide whether a failed block runs again.
 */
package com.example.data

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.delay

internal object NetworkSafety {
    const val OFFLINE =
        "Pas de connexion Internet ou réseau instable. Vérifiez vos données mobiles ou votre Wi-Fi, puis réessayez."

    const val SLOW =
        "Le réseau est lent et le serveur n’a pas répondu à temps. Réessayez dans un instant."

    const val UNREACHABLE =
        "Impossible de joindre le service ORBITA NET+ pour le moment. Vérifiez votre connexion Internet puis réessayez."

    const val SECURE =
        "Connexion sécurisée impossible. Vérifiez la date et l’heure de votre téléphone, puis réessayez."

    const val GENERIC =
        "Une erreur est survenue. Réessayez dans un instant. Si le problème continue, écrivez-nous sur WhatsApp."

    private val ipv4 = Regex("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b")
    /**
     * The lookbehind lets a domain ending that follows an @ and up to 40 word characters, as in an
     * email address, pass this pattern.
     */
    private val technical = Regex(
        "(https?://|www\\.|supabase|firebase|workers\\.dev|(?<!@[\\w-]{1,40})\\.(?:tech|co|com|app)\\b|okhttp|java\\.|kotlin\\.|exception|failed to connect|unable to resolve|port \\d+|errno|econn|ssl|handshake|stack|null pointer|jsonexception|value <|cannot be converted|\\bat [a-z]+\\.)",
        RegexOption.IGNORE_CASE
    )

    /**
     * Checks at most six errors of the cause chain. Subclasses are tested before their parents,
     * since SocketTimeoutException is an InterruptedIOException and every listed type is an
     * IOException.
     */
    fun message(error: Throwable?, fallback: String = GENERIC): String {
        var current = error
        repeat(6) {
            when (current) {
                is UnknownHostException -> return OFFLINE
                is SocketTimeoutException -> return SLOW
                is ConnectException, is NoRouteToHostException -> return UNREACHABLE
                is SSLException -> return SECURE
                is InterruptedIOException -> return SLOW
                is IOException -> return UNREACHABLE
            }
            current = current?.cause ?: return@repeat
        }
        return sanitize(error?.message) ?: fallback
    }

    fun sanitize(text: String?): String? {
        val value = text?.trim().orEmpty()
        // Null means the text is unfit to show: it is blank, longer than 400 characters, or holds
        // something shaped like an IPv4 address.
        if (value.isEmpty() || value.length > 400 || ipv4.containsMatchIn(value)) return null
        return value.takeUnless { technical.containsMatchIn(it) }
    }

    fun isTransient(error: Throwable): Boolean = error is IOException ||
        (error is CentralRepository.HttpFailure && error.status in setOf(502, 503, 504))

    /**
     * After a transient failure it waits 1.2 s following the first attempt and 3 s following later
     * ones, so with the default 3 attempts a third failure is rethrown. Cancellation and
     * non-transient errors are rethrown at once.
     */
    suspend fun <T> retrying(attempts: Int = 3, block: suspend () -> T): T {
        var last: Throwable? = null
        repeat(attempts) { index ->
            try {
                return block()
            } catch (error: Throwable) {
                if (error is CancellationException || !isTransient(error) || index == attempts - 1) throw error
                last = error
                delay(if (index == 0) 1_200L else 3_000L)
            }
        }
        // Reached only when attempts is zero or less, because the final attempt either returns or
        // rethrows.
        throw last ?: IllegalStateException(GENERIC)
    }
}

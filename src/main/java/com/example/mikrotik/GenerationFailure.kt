/*
 * Turns any throwable raised during ticket generation into a Report that holds a category, a
 * message for the user, the full cause chain as technical text, and a retry flag. classify checks
 * the exception type and the trimmed, lowercased message against groups of keywords in a fixed
 * order, and the first group that matches wins. Report.render then lays out the counts, the user
 * message and the diagnostics block. isDuplicateName separately recognises a router refusal caused
 * by a name that is already in use.
 */
package com.example.mikrotik

import java.io.IOException
import java.net.SocketTimeoutException

/**
 * Traduction des échecs de génération.
 *
 * Classe l'erreur d'après son type et son message, choisit un message pour l'utilisateur
 * et conserve la chaîne des causes comme diagnostic technique.
 */
object GenerationFailure {

    enum class Category {
        USER,       // utilisateur non connecté ou session MikroTik absente
        NETWORK,    // liaison avec le routeur interrompue
        ROUTER,     // opération refusée ou réponse inattendue du routeur
        AUTH,       // identifiants API refusés (RouterOS : "not logged in")
        TIMEOUT,    // délai d'attente dépassé
        CAPACITY,   // ressources insuffisantes : réduire la quantité
        CLOUD,      // compte ou forfait (essai, abonnement, suspendu, autorisation)
        VALIDATION, // saisie invalide : durée, quantité, profil
        SESSION     // changement de session ou arrêt demandé pendant l'appel
    }

    /**
     * technical always receives the cause chain built in classify, and retryable is true only for
     * TIMEOUT, CAPACITY and NETWORK.
     */
    data class Report(
        val category: Category,
        val userMessage: String,
        val technical: String,
        val retryable: Boolean
    ) {
        /**
         * For example, render(3, 10) begins with "Génération : 3 / 10 tickets confirmés par le
         * routeur." The header it appends is written out literally but is the same text as
         * SEPARATOR, so a change to one must be made to the other.
         */
        fun render(confirmed: Int, requested: Int): String = buildString {
            append("Génération : ").append(confirmed).append(" / ").append(requested)
            append(" tickets confirmés par le routeur.\n")
            append(userMessage)
            append("\n§ Diagnostics techniques\n")
            append('[').append(category.name).append("] ")
            append(technical)
        }
    }

    const val SEPARATOR = "\n§ Diagnostics techniques\n"

    fun classify(e: Throwable): Report {
        // A null message falls back to the class's simple name, so the keyword tests below never
        // run on null.
        val rawMessage = e.message ?: e.javaClass.simpleName
        val msg = rawMessage.trim()
        // Walks from e through each cause, for example "IOException: reset ← SocketException:
        // closed", with an empty text where a message is null.
        val chain = generateSequence(e) { it.cause }
            .map { t -> "${t.javaClass.simpleName}: ${t.message.orEmpty()}" }
            .joinToString(" ← ")
        val lower = msg.lowercase()
        fun report(category: Category, userMessage: String, retryable: Boolean) =
            Report(category, userMessage, chain, retryable)

        // Branch order decides the category: a message such as "timeout during authentification"
        // becomes TIMEOUT, not AUTH, and an IOException whose message mentions "délai" also
        // becomes TIMEOUT.
        return when {
            e is SocketTimeoutException || lower.contains("timed out") ||
                lower.contains("timeout") || lower.contains("délai") -> report(
                Category.TIMEOUT,
                "La connexion au routeur a rencontré un délai d'attente. Les tickets déjà confirmés " +
                    "sont conservés ; les opérations non confirmées restent dans la file locale et " +
                    "peuvent reprendre sans doublon.",
                true
            )

            // These matches keep the trimmed original message as the user text and are never
            // retryable.
            lower.contains("la session a changé") ||
                lower.contains("arrêt demandé") ||
                lower.contains("arrêtée avant") -> report(
                Category.SESSION,
                msg,
                false
            )

            // All of these are plain substring tests, so any message that contains "essai"
            // anywhere is classed CLOUD.
            lower.contains("forfait") ||
                lower.contains("abonnement") ||
                lower.contains("essai") ||
                lower.contains("compte suspendu") ||
                lower.contains("non autorisé pour ce compte") -> report(
                Category.CLOUD,
                msg,
                false
            )

            lower.contains("connectez") ||
                lower.contains("non connecté") ||
                lower.contains("session mikrotik absente") -> report(
                Category.USER,
                msg,
                false
            )

            lower.contains("login failure") ||
                lower.contains("invalid user name or password") ||
                lower.contains("not logged in") ||
                lower.contains("authentification") -> report(
                Category.AUTH,
                "Le routeur a refusé les identifiants API. Vérifiez l'utilisateur RouterOS " +
                    "et ses droits (api, read, write).",
                false
            )

            // When "codes" appears, the original message is shown; otherwise generic advice
            // replaces it, and both cases are retryable.
            lower.contains("not enough") ||
                lower.contains("out of memory") ||
                lower.contains("pas assez de codes") -> report(
                Category.CAPACITY,
                if ("codes" in lower) msg
                else "Le routeur manque de ressources pour ce lot. Réduisez la quantité ou attendez " +
                    "que la charge baisse.",
                true
            )

            // substringBefore removes everything from the first "\nPayload masqué" onward and
            // keeps the whole message if that marker is absent.
            lower.contains("invalid time") ||
                lower.contains("format de durée") ||
                lower.contains("quantité invalide") ||
                lower.contains("profil introuvable") ||
                lower.contains("input does not match") -> report(
                Category.VALIDATION,
                msg.substringBefore("\nPayload masqué"),
                false
            )

            // Any remaining IOException lands here, but a SocketTimeoutException, which is also an
            // IOException, was already taken by the TIMEOUT branch.
            e is IOException ||
                lower.contains("réponse du routeur perdue") ||
                lower.contains("lecture interrompue") ||
                lower.contains("connection reset") ||
                lower.contains("broken pipe") ||
                lower.contains("unreachable") -> report(
                Category.NETWORK,
                "La liaison avec le routeur a été interrompue. Aucune commande n'a été répétée à " +
                    "l'aveugle ; les tickets non confirmés attendent une reprise ciblée.",
                true
            )

            // startsWith tests the trimmed lowercase text, so "RouterOS error" matches while
            // "error from routeros" only matches through "failure:".
            lower.startsWith("routeros") || lower.contains("failure:") -> report(
                Category.ROUTER,
                "Le routeur a refusé une opération. Consultez les diagnostics techniques.",
                false
            )

            else -> report(Category.ROUTER, msg.substringBefore("\nPayload masqué"), false)
        }
    }

    /**
     * Reconnaît un refus de création parce que le nom est déjà utilisé sur le routeur.
     */
    fun isDuplicateName(e: Throwable?): Boolean {
        // A null throwable or a null message both give false.
        val lower = e?.message?.lowercase() ?: return false
        // "failure: already have such name" matches through the pair test, and "already exists"
        // matches on its own.
        return "already have user" in lower ||
            ("already have" in lower && "name" in lower) ||
            "already exists" in lower
    }
}

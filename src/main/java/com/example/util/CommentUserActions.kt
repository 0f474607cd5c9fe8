package com.example.util

import com.example.data.SalesPointTag
import com.example.mikhmon.MikhmonScripts
import com.example.mikhmon.TicketMetadata
import com.example.mikhmon.VoucherTemplates

/**
 * Logique pure du rapprochement comment -> utilisateurs du routeur.
 */
object CommentUserActions {

    /** Utilisateurs dont le commentaire est exactement celui donné ; vide si le commentaire est blanc. */
    fun matching(users: List<Map<String, String>>, comment: String): List<Map<String, String>> {
        // A blank comment would match every user without a comment, so it matches none.
        if (comment.isBlank()) return emptyList()
        return users.filter { it["comment"] == comment }
    }

    /**
     * Revérifie que l'utilisateur courant est toujours celui du groupe
     * confirmé : même id, même nom et même commentaire.
     */
    fun stillMatches(
        confirmed: Map<String, String>,
        current: Map<String, String>,
        comment: String
    ): Boolean = comment.isNotBlank() &&
        !confirmed[".id"].isNullOrBlank() && !confirmed["name"].isNullOrBlank() &&
        confirmed["comment"] == comment &&
        current[".id"] == confirmed[".id"] && current["name"] == confirmed["name"] &&
        current["comment"] == comment

    /** Construit les tickets imprimables, numérotés à partir de 1, à partir des utilisateurs et de leurs profils. */
    fun vouchers(
        users: List<Map<String, String>>,
        profiles: List<Map<String, String>>
    ): List<VoucherTemplates.VoucherItem> = users.mapIndexed { index, user ->
        val name = user["name"] ?: ""
        // Missing fields become empty strings so every ticket can still be built.
        val password = user["password"] ?: ""
        val profile = user["profile"] ?: ""
        // Users whose profile is not found get empty price and validity.
        val parsed = profiles.firstOrNull { it["name"] == profile }
            ?.let { MikhmonScripts.parseOnLogin(it["on-login"]) }
        val point = SalesPointTag.parse(user["comment"] ?: "")
        TicketMetadata.parse(user["comment"] ?: "")
        // The type is "vc" when the password equals the name, otherwise "up"; the selling price is
        // used only when it parses above zero, else the base price.
        VoucherTemplates.VoucherItem(index + 1, name, password, if (password == name) "vc" else "up",
            profile, TicketMetadata.printedPrice(user["comment"] ?: "",
                (parsed?.sPrice?.takeIf { (it.toDoubleOrNull() ?: 0.0) > 0.0 } ?: (parsed?.price ?: ""))),
            parsed?.validity ?: "", user["limit-uptime"] ?: "", user["limit-bytes-total"] ?: "",
            user["comment"] ?: "", "", point?.name ?: "", point?.location ?: "")
    }
}

/*
 * Issues loyalty bonuses on the router. It combines sales history with the router's existing
 * bonus-profile users into candidates, evaluated at the router's current time. It then issues only
 * those still owed something.
 */
package com.example.ui

import com.example.mikrotik.RouterOsApi
import com.example.portallab.LabRules
import com.example.portallab.LoyaltyEngine

class LoyaltyIssueLambda(
    private val model: KawarViewModel,
    private val rules: LabRules
) {
    suspend operator fun invoke(api: RouterOsApi, s: String?): List<LoyaltyEngine.Issued> {
        val now = model.routerNow(api)
        // A missing data engine is treated as having no sales.
        val sales = model.dataEngine?.sales() ?: emptyList()
        val bonus = com.example.portallab.LoyaltyEngine.bonusUsers(api, rules.bonusProfile)
        val candidates = com.example.portallab.LoyaltyEngine.candidates(sales, bonus, rules, now)
        // Candidates with due 0 or below are left out, so only positive amounts reach issue.
        return com.example.portallab.LoyaltyEngine.issue(api, candidates.filter { it.due > 0 }, rules, now)
    }
}

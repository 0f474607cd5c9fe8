/*
 * Lists loyalty candidates using the same inputs as issuing (sales history, current bonus-profile
 * users and router time) but never calls issue. Candidates with zero due are included.
 */
package com.example.ui

import com.example.mikrotik.RouterOsApi
import com.example.portallab.LabRules
import com.example.portallab.LoyaltyEngine

class LoyaltyScanLambda(
    private val model: KawarViewModel,
    private val rules: LabRules
) {
    suspend operator fun invoke(
        api: RouterOsApi,
        s: String?
    ): List<LoyaltyEngine.Candidate> {
        // With no data engine, sales fall back to an empty list.
        val sales = model.dataEngine?.sales() ?: emptyList()
        val bonus = LoyaltyEngine.bonusUsers(api, rules.bonusProfile)
        return LoyaltyEngine.candidates(sales, bonus, rules, model.routerNow(api))
    }
}

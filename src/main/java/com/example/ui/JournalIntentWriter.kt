/*
 * Saves a journal intent record for a persisted batch into the local router store, under the
 * journal-intents collection and keyed by the batch for the engine's scope.
 */
package com.example.ui

import com.example.data.CommercialLedger
import com.example.mikrotik.RouterDataEngine
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class JournalIntentWriter(
    private val model: KawarViewModel,
    private val engine: RouterDataEngine,
    private val persistentBatch: String,
    private val owner: String,
    private val printedPrice: String,
    private val validity: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Currency falls back to CFA when there is no active session or the session has no
        // currency.
        model.localRouterStore.put(
            engine.scope,
            "journal-intents",
            persistentBatch,
            JSONObject()
                .put("currency", model._activeSession.value?.currency ?: "CFA")
                .put("actor", owner)
                .put("price", CommercialLedger.price(printedPrice).toPlainString())
                .put("validity", validity),
        )
    }
}

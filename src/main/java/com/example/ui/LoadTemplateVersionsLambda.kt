/*
 * Loads the stored versions of a named template and hands the outcome to a callback. Both success
 * and failure are delivered only if the owner and DAO captured at creation still match the view
 * model's current ones. Otherwise a result belonging to a stale point or replaced DAO is dropped
 * silently.
 */
package com.example.ui

import com.example.data.TemplateDao
import com.example.data.VoucherTemplateVersion
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

class LoadTemplateVersionsLambda(
    private val dao: TemplateDao,
    private val name: String,
    private val owner: String,
    private val model: KawarViewModel,
    private val onResult: (Result<List<VoucherTemplateVersion>>) -> Unit
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val result = dao.getVersions(name)
            // The DAO is compared by reference, so a different DAO instance counts as stale even
            // if it reads the same data.
            if (owner == model.pointOwner() && dao === model.templateDao) onResult(Result.success(result))
        } catch (error: Exception) {
            // Cancellation is rethrown so it is never reported as a load failure.
            if (error is CancellationException) throw error
            if (owner != model.pointOwner() || dao !== model.templateDao) return
            onResult(Result.failure(error))
        }
    }
}

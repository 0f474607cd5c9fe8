package com.example.ui

import com.example.data.CentralRepository
import com.example.data.TemplateDao
import com.example.data.VoucherTemplate
import com.example.templates.TemplateArchive

import java.util.concurrent.CancellationException

/**
 * Removing a saved template.
 *
 * Protected templates ([TemplateArchive.isProtected]) are refused, and
 * the result is only reported if the owner and DAO are still current.
 */
internal class DeleteTemplateAction(
    private val template: VoucherTemplate,
    private val model: KawarViewModel,
    private val owner: String,
    private val dao: TemplateDao,
) {

    /** Delete unless protected; failures are reported as a message. */
    suspend fun run() {
        try {
            if (TemplateArchive.isProtected(template.name)) {
                error("Ce modèle est protégé. Créez une copie pour le personnaliser.")
            }
            // When central storage is on, authorization failing throws and lands in the refusal
            // message.
            if (CentralRepository.enabled) model.central.authorize("customTemplates")
            // Checked before deleting: if the account or DAO changed, nothing is deleted and the
            // message below is suppressed.
            if (owner != model.pointOwner() || dao !== model.templateDao) error("Le compte a changé.")
            dao.deleteTemplate(template)
            // Checked again after the suspend call, since the account may change while deleting.
            if (owner == model.pointOwner() && dao === model.templateDao) {
                model._operationMessage.value = "Modèle '${template.title}' supprimé."
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still stops instead of reporting a
            // refusal.
            if (e is CancellationException) throw e
            if (owner == model.pointOwner() && dao === model.templateDao) {
                model._operationMessage.value = "Suppression refusée : ${e.message}"
            }
        }
    }
}

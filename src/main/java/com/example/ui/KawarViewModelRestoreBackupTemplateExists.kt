/*
 * Reports whether a voucher template with this name already exists.
 */
package com.example.ui

suspend fun KawarViewModel.restoreBackupTemplateExists(name: String): Boolean = sessionRepository.templateDao.getTemplate(name) != null

/*
 * Saves a voucher template restored from a backup through the template DAO.
 */
package com.example.ui

import com.example.data.VoucherTemplate

suspend fun KawarViewModel.restoreBackupInsertTemplate(template: VoucherTemplate) { sessionRepository.templateDao.insertTemplate(template) }

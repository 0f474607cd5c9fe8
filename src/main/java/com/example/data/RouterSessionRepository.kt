/*
 * Gives access to sessions and templates in a per-owner Room database, or in the legacy database
 * when no owner is set. A MutableStateFlow holds the current database. The exposed flows re-query
 * whenever setOwner swaps it. The suspend calls and templateDao use whichever database is current
 * when they run.
 */
package com.example.data

import android.content.Context
import com.example.data.local.RouterSession
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest

class RouterSessionRepository(
    private val context: Context,
    private val legacyDatabase: KawarDatabase,
) {
    private val database = MutableStateFlow(legacyDatabase)

    @OptIn(ExperimentalCoroutinesApi::class)
    val allSessions = database.flatMapLatest { it.sessionDao().getAllSessions() }

    @OptIn(ExperimentalCoroutinesApi::class)
    val allTemplates = database.flatMapLatest { it.templateDao().getAllTemplates() }

    val templateDao: TemplateDao
        get() = database.value.templateDao()

    fun setOwner(uid: String?) {
        // A null uid restores the legacy database.
        database.value = uid?.let { KawarDatabase.forOwner(context, it) } ?: legacyDatabase
    }

    suspend fun getSessionByName(name: String) = database.value.sessionDao().getSessionByName(name)
    suspend fun insertSession(session: RouterSession) = database.value.sessionDao().insertSession(session)
    suspend fun updateSession(session: RouterSession) = database.value.sessionDao().updateSession(session)
    suspend fun deleteSession(session: RouterSession) = database.value.sessionDao().deleteSession(session)
    suspend fun getCount() = database.value.sessionDao().getCount()
}

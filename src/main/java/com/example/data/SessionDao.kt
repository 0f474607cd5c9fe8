package com.example.data

import com.example.data.local.RouterSession
import kotlinx.coroutines.flow.Flow

interface SessionDao {
    fun getAllSessions(): Flow<List<RouterSession>>

    /**
     * Returns null when no session has that name.
     */
    suspend fun getSessionByName(name: String): RouterSession?

    suspend fun insertSession(session: RouterSession)

    suspend fun updateSession(session: RouterSession)

    suspend fun deleteSession(session: RouterSession)

    suspend fun getCount(): Int
}

/*
 * Room DAO for the panel_sessions table. It offers a live Flow of all rows plus suspend lookup,
 * insert, update, delete and count.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.data.local.RouterSession
import kotlinx.coroutines.flow.Flow

@Dao
interface SessionDao {
    @Query("SELECT * FROM panel_sessions")
    fun getAllSessions(): Flow<List<RouterSession>>

    /**
     * Returns null when no row matches, and LIMIT 1 picks one row if names repeat.
     */
    @Query("SELECT * FROM panel_sessions WHERE name = :name LIMIT 1")
    suspend fun getSessionByName(name: String): RouterSession?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSession(session: RouterSession)

    @Update
    suspend fun updateSession(session: RouterSession)

    @Delete
    suspend fun deleteSession(session: RouterSession)

    /**
     * Counts every row in the table.
     */
    @Query("SELECT COUNT(*) FROM panel_sessions")
    suspend fun getCount(): Int
}

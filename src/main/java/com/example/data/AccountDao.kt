/*
 * Room generates the implementation. The sorted list query streams a fresh list whenever the
 * accounts table changes, while the other calls are one-shot suspend operations run from
 * coroutines.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import kotlinx.coroutines.flow.Flow

@Dao
interface AccountDao {
    /**
     * Highest usage comes first, and the whole list is emitted again after any change to accounts.
     */
    @Query("SELECT * FROM accounts ORDER BY usage DESC")
    fun getAllAccounts(): Flow<List<PanelAccount>>

    /**
     * Returns null when no row matches.
     */
    @Query("SELECT * FROM accounts WHERE email = :email LIMIT 1")
    suspend fun getAccountByEmail(email: String): PanelAccount?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAccount(account: PanelAccount)

    @Delete
    suspend fun deleteAccount(account: PanelAccount)

    @Update
    suspend fun updateAccount(account: PanelAccount)

    @Query("SELECT COUNT(*) FROM accounts")
    suspend fun getCount(): Int
}

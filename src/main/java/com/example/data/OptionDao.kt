/*
 * Room access to the options table that reads only the row with id 1. Saving replaces any row with
 * the same key.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OptionDao {
    /**
     * The flow emits again on table changes and emits null while the row is absent.
     */
    @Query("SELECT * FROM options WHERE id = 1 LIMIT 1")
    fun getOptionsFlow(): Flow<PanelOption?>

    @Query("SELECT * FROM options WHERE id = 1 LIMIT 1")
    suspend fun getOptions(): PanelOption?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveOptions(option: PanelOption)
}

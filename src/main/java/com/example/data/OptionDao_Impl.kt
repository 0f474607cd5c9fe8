package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

// Written in the shape Room's compiler gives a DAO (no annotation processor runs in this build).
// The queries are the @Query texts run on the tables KawarDatabase_Impl creates.
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class OptionDao_Impl(
  __db: RoomDatabase,
) : OptionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPanelOption: EntityInsertAdapter<PanelOption>
  init {
    this.__db = __db
    this.__insertAdapterOfPanelOption = object : EntityInsertAdapter<PanelOption>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `panel_options` (`id`,`dataJson`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PanelOption) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.dataJson)
      }
    }
  }

  private fun readOption(_stmt: SQLiteStatement): PanelOption? = if (_stmt.step()) {
    PanelOption(_stmt.getLong(getColumnIndexOrThrow(_stmt, "id")).toInt(),
        _stmt.getText(getColumnIndexOrThrow(_stmt, "dataJson")))
  } else {
    null
  }

  public override suspend fun saveOptions(option: PanelOption): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfPanelOption.insert(_connection, option)
  }

  public override fun getOptionsFlow(): Flow<PanelOption?> {
    val _sql: String = "SELECT * FROM panel_options WHERE id = 1 LIMIT 1"
    return createFlow(__db, false, arrayOf("panel_options")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readOption(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getOptions(): PanelOption? {
    val _sql: String = "SELECT * FROM panel_options WHERE id = 1 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readOption(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

package com.example.data

import androidx.room.EntityDeleteOrUpdateAdapter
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
public class AccountDao_Impl(
  __db: RoomDatabase,
) : AccountDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPanelAccount: EntityInsertAdapter<PanelAccount>

  private val __deleteAdapterOfPanelAccount: EntityDeleteOrUpdateAdapter<PanelAccount>

  private val __updateAdapterOfPanelAccount: EntityDeleteOrUpdateAdapter<PanelAccount>
  init {
    this.__db = __db
    this.__insertAdapterOfPanelAccount = object : EntityInsertAdapter<PanelAccount>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `panel_accounts` (`email`,`name`,`passEnc`,`role`,`enabled`,`country`,`routerCount`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PanelAccount) {
        bindAccount(statement, entity)
      }
    }
    this.__deleteAdapterOfPanelAccount = object : EntityDeleteOrUpdateAdapter<PanelAccount>() {
      protected override fun createQuery(): String = "DELETE FROM `panel_accounts` WHERE `email` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PanelAccount) {
        statement.bindText(1, entity.email)
      }
    }
    this.__updateAdapterOfPanelAccount = object : EntityDeleteOrUpdateAdapter<PanelAccount>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `panel_accounts` SET `email` = ?,`name` = ?,`passEnc` = ?,`role` = ?,`enabled` = ?,`country` = ?,`routerCount` = ?,`updatedAt` = ? WHERE `email` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PanelAccount) {
        bindAccount(statement, entity)
        statement.bindText(9, entity.email)
      }
    }
  }

  private fun bindAccount(statement: SQLiteStatement, entity: PanelAccount) {
    statement.bindText(1, entity.email)
    statement.bindText(2, entity.name)
    statement.bindText(3, entity.passEnc)
    statement.bindText(4, entity.role)
    val _tmp: Int = if (entity.enabled) 1 else 0
    statement.bindLong(5, _tmp.toLong())
    statement.bindText(6, entity.country)
    statement.bindLong(7, entity.routerCount.toLong())
    statement.bindLong(8, entity.updatedAt)
  }

  private fun readAccount(_stmt: SQLiteStatement): PanelAccount = PanelAccount(
    _stmt.getText(getColumnIndexOrThrow(_stmt, "email")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "name")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "passEnc")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "role")),
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "enabled")).toInt() != 0,
    _stmt.getText(getColumnIndexOrThrow(_stmt, "country")),
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "routerCount")).toInt(),
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "updatedAt")),
  )

  public override suspend fun insertAccount(account: PanelAccount): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfPanelAccount.insert(_connection, account)
  }

  public override suspend fun deleteAccount(account: PanelAccount): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfPanelAccount.handle(_connection, account)
  }

  public override suspend fun updateAccount(account: PanelAccount): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfPanelAccount.handle(_connection, account)
  }

  public override fun getAllAccounts(): Flow<List<PanelAccount>> {
    // The table has no usage column; the number of routers an account runs stands for its usage.
    val _sql: String = "SELECT * FROM panel_accounts ORDER BY routerCount DESC"
    return createFlow(__db, false, arrayOf("panel_accounts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<PanelAccount> = mutableListOf()
        while (_stmt.step()) {
          _result.add(readAccount(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAccountByEmail(email: String): PanelAccount? {
    val _sql: String = "SELECT * FROM panel_accounts WHERE email = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, email)
        if (_stmt.step()) readAccount(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM panel_accounts"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/*
 * Stores router sessions in the panel_sessions table through Room, finding rows by name in every
 * WHERE clause. Writes go through three statement adapters built once in init, and each write runs
 * in its own write transaction via performSuspending. Reads prepare the SQL, step through the
 * rows, map each row with readSession and close the statement in finally. bindSession and
 * readSession must follow the same fourteen columns, so adding a column means changing both, both
 * SQL texts and the update's trailing parameter index. getAllSessions is the only Flow, and it is
 * re-queried whenever Room sees panel_sessions change.
 */
package com.example.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.local.RouterSession
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

// Written in the shape Room's compiler gives a DAO (no annotation processor runs in this build).
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class SessionDao_Impl(
  __db: RoomDatabase,
) : SessionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfRouterSession: EntityInsertAdapter<RouterSession>

  private val __deleteAdapterOfRouterSession: EntityDeleteOrUpdateAdapter<RouterSession>

  private val __updateAdapterOfRouterSession: EntityDeleteOrUpdateAdapter<RouterSession>
  init {
    this.__db = __db
    // OR REPLACE means that when a session conflicts with an existing row on a unique or primary
    // key, that row is deleted and the new one is written instead of failing, so insertSession
    // also acts as an upsert.
    this.__insertAdapterOfRouterSession = object : EntityInsertAdapter<RouterSession>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `panel_sessions` (`name`,`iphost`,`userhost`,`passwdhost`,`hotspotname`,`dnsname`,`currency`,`areload`,`iface`,`infolp`,`idleto`,`livereport`,`apiPort`,`ssl`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RouterSession) {
        bindSession(statement, entity)
      }
    }
    // Only the name is bound, so the other fields of the passed session play no part, and deleting
    // a name that has no row changes nothing.
    this.__deleteAdapterOfRouterSession = object : EntityDeleteOrUpdateAdapter<RouterSession>() {
      protected override fun createQuery(): String = "DELETE FROM `panel_sessions` WHERE `name` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RouterSession) {
        statement.bindText(1, entity.name)
      }
    }
    // The row is matched by entity.name at parameter 15, and SET writes that same name, so this
    // cannot rename a session: a changed name matches no row, or another session's row. OR ABORT
    // makes a constraint conflict fail the statement.
    this.__updateAdapterOfRouterSession = object : EntityDeleteOrUpdateAdapter<RouterSession>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `panel_sessions` SET `name` = ?,`iphost` = ?,`userhost` = ?,`passwdhost` = ?,`hotspotname` = ?,`dnsname` = ?,`currency` = ?,`areload` = ?,`iface` = ?,`infolp` = ?,`idleto` = ?,`livereport` = ?,`apiPort` = ?,`ssl` = ? WHERE `name` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RouterSession) {
        bindSession(statement, entity)
        statement.bindText(15, entity.name)
      }
    }
  }

  /**
   * Binds parameters 1 to 14 in the column order shared by the INSERT list and the UPDATE SET
   * list; ssl is stored as 1 for true and 0 for false.
   */
  private fun bindSession(statement: SQLiteStatement, entity: RouterSession) {
    statement.bindText(1, entity.name)
    statement.bindText(2, entity.iphost)
    statement.bindText(3, entity.userhost)
    statement.bindText(4, entity.passwdhost)
    statement.bindText(5, entity.hotspotname)
    statement.bindText(6, entity.dnsname)
    statement.bindText(7, entity.currency)
    statement.bindText(8, entity.areload)
    statement.bindText(9, entity.iface)
    statement.bindText(10, entity.infolp)
    statement.bindText(11, entity.idleto)
    statement.bindText(12, entity.livereport)
    statement.bindText(13, entity.apiPort)
    val _tmp: Int = if (entity.ssl) 1 else 0
    statement.bindLong(14, _tmp.toLong())
  }

  /**
   * Each column is found by name, so the code does not depend on the column order of SELECT *, and
   * a missing column throws; ssl reads back true for any non-zero value.
   */
  private fun readSession(_stmt: SQLiteStatement): RouterSession = RouterSession(
    _stmt.getText(getColumnIndexOrThrow(_stmt, "name")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "iphost")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "userhost")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "passwdhost")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "hotspotname")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "dnsname")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "currency")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "areload")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "iface")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "infolp")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "idleto")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "livereport")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "apiPort")),
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "ssl")).toInt() != 0,
  )

  /**
   * The flags are isReadOnly=false and inTransaction=true, so each write commits alone, and Room's
   * invalidation of panel_sessions then triggers getAllSessions to re-run.
   */
  public override suspend fun insertSession(session: RouterSession): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfRouterSession.insert(_connection, session)
  }

  public override suspend fun deleteSession(session: RouterSession): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfRouterSession.handle(_connection, session)
  }

  public override suspend fun updateSession(session: RouterSession): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfRouterSession.handle(_connection, session)
  }

  public override fun getAllSessions(): Flow<List<RouterSession>> {
    val _sql: String = "SELECT * FROM panel_sessions"
    // createFlow runs the block when collection starts and again after each invalidation of
    // panel_sessions; an empty table emits an empty list.
    return createFlow(__db, false, arrayOf("panel_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<RouterSession> = mutableListOf()
        while (_stmt.step()) {
          _result.add(readSession(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getSessionByName(name: String): RouterSession? {
    val _sql: String = "SELECT * FROM panel_sessions WHERE name = ? LIMIT 1"
    // Read-only and outside a transaction; a single step returns the first matching row, or null
    // when the name is absent.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, name)
        if (_stmt.step()) readSession(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM panel_sessions"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // COUNT(*) always yields one row, so the 0 branch only guards against a statement that
        // returns none.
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

/*
 * Stores voucher templates in panel_templates, found by name, and their saved versions in
 * template_versions, linked by templateName. Both inserts and the delete go through adapters built
 * once in init, and each runs in its own write transaction via performSuspending. Lookups prepare
 * the SQL, step through the rows and close the statement in finally. getAllTemplates is the only
 * Flow and is refreshed when panel_templates changes, while version history is fetched on demand
 * by getVersions.
 */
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
// The queries are the @Query texts run on the tables KawarDatabase_Impl creates; saveVersioned is
// the interface's own body.
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TemplateDao_Impl(
  __db: RoomDatabase,
) : TemplateDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfVoucherTemplate: EntityInsertAdapter<VoucherTemplate>

  private val __insertAdapterOfVoucherTemplateVersion: EntityInsertAdapter<VoucherTemplateVersion>

  private val __deleteAdapterOfVoucherTemplate: EntityDeleteOrUpdateAdapter<VoucherTemplate>
  init {
    this.__db = __db
    // OR REPLACE means that saving a template that conflicts with an existing row on its key
    // overwrites that row, so insertTemplate is also the update path.
    this.__insertAdapterOfVoucherTemplate = object : EntityInsertAdapter<VoucherTemplate>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `panel_templates` (`name`,`title`,`content`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: VoucherTemplate) {
        statement.bindText(1, entity.name)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.content)
      }
    }
    this.__insertAdapterOfVoucherTemplateVersion = object :
        EntityInsertAdapter<VoucherTemplateVersion>() {
      // nullif(?, 0) sends an id of 0 as NULL, so a new version built with id 0 gets an id from
      // the table instead of a literal 0; a non-zero id is written as given and, through OR
      // REPLACE, overwrites that version.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `template_versions` (`id`,`templateName`,`title`,`content`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: VoucherTemplateVersion) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.templateName)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.content)
        statement.bindLong(5, entity.createdAt)
      }
    }
    // Matches on name only and touches only panel_templates; this statement leaves
    // template_versions rows in place.
    this.__deleteAdapterOfVoucherTemplate = object : EntityDeleteOrUpdateAdapter<VoucherTemplate>() {
      protected override fun createQuery(): String = "DELETE FROM `panel_templates` WHERE `name` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: VoucherTemplate) {
        statement.bindText(1, entity.name)
      }
    }
  }

  /**
   * Each column is found by name, so the column order of SELECT * does not matter; a missing
   * column throws.
   */
  private fun readTemplate(_stmt: SQLiteStatement): VoucherTemplate = VoucherTemplate(
    _stmt.getText(getColumnIndexOrThrow(_stmt, "name")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "title")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "content")),
  )

  public override suspend fun insertTemplate(template: VoucherTemplate): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVoucherTemplate.insert(_connection, template)
  }

  /**
   * A separate write transaction from insertTemplate; this class does not group the two writes
   * together.
   */
  public override suspend fun insertVersion(version: VoucherTemplateVersion): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVoucherTemplateVersion.insert(_connection, version)
  }

  public override suspend fun deleteTemplate(template: VoucherTemplate): Unit =
      performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfVoucherTemplate.handle(_connection, template)
  }

  public override fun getAllTemplates(): Flow<List<VoucherTemplate>> {
    val _sql: String = "SELECT * FROM panel_templates"
    // Re-queried after insertTemplate or deleteTemplate invalidate panel_templates; writes to
    // template_versions do not trigger it.
    return createFlow(__db, false, arrayOf("panel_templates")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<VoucherTemplate> = mutableListOf()
        while (_stmt.step()) {
          _result.add(readTemplate(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getTemplate(name: String): VoucherTemplate? {
    val _sql: String = "SELECT * FROM panel_templates WHERE name = ? LIMIT 1"
    // Read-only and outside a transaction; returns the first matching row, or null.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, name)
        if (_stmt.step()) readTemplate(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getVersions(name: String): List<VoucherTemplateVersion> {
    // Newest createdAt comes first, and a name with no versions gives an empty list.
    val _sql: String = "SELECT * FROM template_versions WHERE templateName = ? ORDER BY createdAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, name)
        val _result: MutableList<VoucherTemplateVersion> = mutableListOf()
        while (_stmt.step()) {
          _result.add(VoucherTemplateVersion(
            _stmt.getLong(getColumnIndexOrThrow(_stmt, "id")),
            _stmt.getText(getColumnIndexOrThrow(_stmt, "templateName")),
            _stmt.getText(getColumnIndexOrThrow(_stmt, "title")),
            _stmt.getText(getColumnIndexOrThrow(_stmt, "content")),
            _stmt.getLong(getColumnIndexOrThrow(_stmt, "createdAt")),
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/*
 * Implements the KawarDatabase Room database. It supplies the open delegate that creates, drops
 * and checks five tables, an invalidation tracker over those tables, a clear-all routine, and DAO
 * instances built on first use. When the database opens, createAllTables runs on a new file,
 * onValidateSchema compares each expected table with the one on disk, and onOpen starts change
 * tracking. The same five table names appear in createAllTables, dropAllTables, the validation,
 * createInvalidationTracker and clearAllTables. Adding or renaming a table means changing every
 * one of these lists together.
 */
package com.example.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
internal class KawarDatabase_Impl : KawarDatabase() {
  /**
   * Each DAO is built only on the first call to its accessor, then reused. Every DAO receives this
   * database instance, so all of them share its connections and invalidation tracker.
   */
  private val _accountDao: Lazy<AccountDao> = lazy {
        AccountDao_Impl(this)
    }

  private val _optionDao: Lazy<OptionDao> = lazy {
        OptionDao_Impl(this)
    }

  private val _sessionDao: Lazy<SessionDao> = lazy {
        SessionDao_Impl(this)
    }

  private val _templateDao: Lazy<TemplateDao> = lazy {
        TemplateDao_Impl(this)
    }

  /**
   * The returned delegate is the only place that knows how the schema is laid out on disk. Room
   * calls its hooks while opening, creating, migrating and validating the database.
   */
  override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version, 2. The first hash must equal the value written
    // into room_master_table in createAllTables, or Room will treat the stored schema as different
    // from this one.
    val delegate = object : RoomOpenDelegate(2,
        "c9d621639f21ea10682c0ba95f997bbc", "1ae96ed3b2b4a7063df06ba048cf5cce") {
      // Every statement uses IF NOT EXISTS, so running it against a file that already has some of
      // these tables leaves them as they are. Column order, types and NOT NULL flags must match
      // onValidateSchema exactly, or validation fails on the next open.
      override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `panel_accounts` (`email` TEXT NOT NULL, `name` TEXT NOT NULL, `passEnc` TEXT NOT NULL, `role` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `country` TEXT NOT NULL, `routerCount` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`email`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `panel_options` (`id` INTEGER NOT NULL, `dataJson` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `panel_sessions` (`name` TEXT NOT NULL, `iphost` TEXT NOT NULL, `userhost` TEXT NOT NULL, `passwdhost` TEXT NOT NULL, `hotspotname` TEXT NOT NULL, `dnsname` TEXT NOT NULL, `currency` TEXT NOT NULL, `areload` TEXT NOT NULL, `iface` TEXT NOT NULL, `infolp` TEXT NOT NULL, `idleto` TEXT NOT NULL, `livereport` TEXT NOT NULL, `apiPort` TEXT NOT NULL, `ssl` INTEGER NOT NULL, PRIMARY KEY(`name`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `panel_templates` (`name` TEXT NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, PRIMARY KEY(`name`))")
        // Only this table uses AUTOINCREMENT. Its id values are therefore never reused after rows
        // are deleted, unlike the tables keyed by email, id or name.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `template_versions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `templateName` TEXT NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        // This index must keep the name, column and ascending order that onValidateSchema expects
        // for template_versions.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_template_versions_templateName` ON `template_versions` (`templateName`)")
        // The master table stores the identity hash that Room reads on later opens. INSERT OR
        // REPLACE on the fixed id keeps exactly one row, even if this runs again.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c9d621639f21ea10682c0ba95f997bbc')")
      }

      // Only the five entity tables are dropped; room_master_table is left in place. The list must
      // stay in step with the tables created above.
      override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `panel_accounts`")
        connection.execSQL("DROP TABLE IF EXISTS `panel_options`")
        connection.execSQL("DROP TABLE IF EXISTS `panel_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `panel_templates`")
        connection.execSQL("DROP TABLE IF EXISTS `template_versions`")
      }

      // No extra setup runs after the tables are created.
      override fun onCreate(connection: SQLiteConnection) {
      }

      // Change tracking is set up on every open, so observers of the five tables are told about
      // writes.
      override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Room's FTS sync triggers are removed before any migration runs. None of the tables here is
      // declared as full-text.
      override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Nothing runs after a migration finishes.
      override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // The tables are checked in a fixed order: accounts, options, sessions, templates, versions.
      // The first mismatch returns a failed result right away, so only that one table's difference
      // is reported. The arguments of TableInfo.Column are name, type, not-null, primary-key
      // position, default and origin.
      override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsPanelAccounts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // A primary-key position of 1 marks email as the first and only key column. Every other
        // column uses 0, meaning it is not part of the key.
        _columnsPanelAccounts.put("email", TableInfo.Column("email", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelAccounts.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelAccounts.put("passEnc", TableInfo.Column("passEnc", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelAccounts.put("role", TableInfo.Column("role", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelAccounts.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelAccounts.put("country", TableInfo.Column("country", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelAccounts.put("routerCount", TableInfo.Column("routerCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelAccounts.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPanelAccounts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPanelAccounts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPanelAccounts: TableInfo = TableInfo("panel_accounts", _columnsPanelAccounts,
            _foreignKeysPanelAccounts, _indicesPanelAccounts)
        // This reads the table as it actually exists on the connection. For example, if
        // routerCount were absent there, the column maps would differ and equals would be false.
        val _existingPanelAccounts: TableInfo = read(connection, "panel_accounts")
        // When the tables differ, the message holds the entity name and then the expected and
        // found TableInfo, one after the other, so the differing column or index can be seen
        // directly.
        if (!_infoPanelAccounts.equals(_existingPanelAccounts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |panel_accounts(com.example.data.PanelAccount).
              | Expected:
              |""".trimMargin() + _infoPanelAccounts + """
              |
              | Found:
              |""".trimMargin() + _existingPanelAccounts)
        }
        // panel_options is checked only after panel_accounts passes. Its single integer id is the
        // whole primary key.
        val _columnsPanelOptions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPanelOptions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelOptions.put("dataJson", TableInfo.Column("dataJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPanelOptions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPanelOptions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPanelOptions: TableInfo = TableInfo("panel_options", _columnsPanelOptions,
            _foreignKeysPanelOptions, _indicesPanelOptions)
        val _existingPanelOptions: TableInfo = read(connection, "panel_options")
        if (!_infoPanelOptions.equals(_existingPanelOptions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |panel_options(com.example.data.PanelOption).
              | Expected:
              |""".trimMargin() + _infoPanelOptions + """
              |
              | Found:
              |""".trimMargin() + _existingPanelOptions)
        }
        // Fourteen columns are expected here, all NOT NULL. ssl is the only INTEGER column; the
        // rest, including apiPort, are TEXT.
        val _columnsPanelSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPanelSessions.put("name", TableInfo.Column("name", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelSessions.put("iphost", TableInfo.Column("iphost", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelSessions.put("userhost", TableInfo.Column("userhost", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelSessions.put("passwdhost", TableInfo.Column("passwdhost", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelSessions.put("hotspotname", TableInfo.Column("hotspotname", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelSessions.put("dnsname", TableInfo.Column("dnsname", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelSessions.put("currency", TableInfo.Column("currency", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelSessions.put("areload", TableInfo.Column("areload", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelSessions.put("iface", TableInfo.Column("iface", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelSessions.put("infolp", TableInfo.Column("infolp", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelSessions.put("idleto", TableInfo.Column("idleto", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelSessions.put("livereport", TableInfo.Column("livereport", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelSessions.put("apiPort", TableInfo.Column("apiPort", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelSessions.put("ssl", TableInfo.Column("ssl", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPanelSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPanelSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPanelSessions: TableInfo = TableInfo("panel_sessions", _columnsPanelSessions,
            _foreignKeysPanelSessions, _indicesPanelSessions)
        val _existingPanelSessions: TableInfo = read(connection, "panel_sessions")
        if (!_infoPanelSessions.equals(_existingPanelSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |panel_sessions(com.example.data.local.RouterSession).
              | Expected:
              |""".trimMargin() + _infoPanelSessions + """
              |
              | Found:
              |""".trimMargin() + _existingPanelSessions)
        }
        // panel_templates is keyed by name, matching the CREATE statement.
        val _columnsPanelTemplates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPanelTemplates.put("name", TableInfo.Column("name", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelTemplates.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPanelTemplates.put("content", TableInfo.Column("content", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPanelTemplates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPanelTemplates: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPanelTemplates: TableInfo = TableInfo("panel_templates", _columnsPanelTemplates,
            _foreignKeysPanelTemplates, _indicesPanelTemplates)
        val _existingPanelTemplates: TableInfo = read(connection, "panel_templates")
        if (!_infoPanelTemplates.equals(_existingPanelTemplates)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |panel_templates(com.example.data.VoucherTemplate).
              | Expected:
              |""".trimMargin() + _infoPanelTemplates + """
              |
              | Found:
              |""".trimMargin() + _existingPanelTemplates)
        }
        // id is recorded as INTEGER and key position 1. AUTOINCREMENT does not show up in the
        // compared column info.
        val _columnsTemplateVersions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTemplateVersions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTemplateVersions.put("templateName", TableInfo.Column("templateName", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTemplateVersions.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTemplateVersions.put("content", TableInfo.Column("content", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTemplateVersions.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTemplateVersions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTemplateVersions: MutableSet<TableInfo.Index> = mutableSetOf()
        // This entry is non-unique, covers templateName only, and is ascending. It must match the
        // CREATE INDEX statement, or this table fails validation while the columns still match.
        _indicesTemplateVersions.add(TableInfo.Index("index_template_versions_templateName", false,
            listOf("templateName"), listOf("ASC")))
        val _infoTemplateVersions: TableInfo = TableInfo("template_versions",
            _columnsTemplateVersions, _foreignKeysTemplateVersions, _indicesTemplateVersions)
        val _existingTemplateVersions: TableInfo = read(connection, "template_versions")
        if (!_infoTemplateVersions.equals(_existingTemplateVersions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |template_versions(com.example.data.VoucherTemplateVersion).
              | Expected:
              |""".trimMargin() + _infoTemplateVersions + """
              |
              | Found:
              |""".trimMargin() + _existingTemplateVersions)
        }
        // Reached only when all five tables matched. The null message means there is nothing to
        // report.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return delegate
  }

  /**
   * The shadow-table and view maps stay empty because no FTS tables or views are declared. The
   * five names listed are the tables whose writes notify observers.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, shadowTablesMap, viewTables, "panel_accounts", "panel_options",
        "panel_sessions", "panel_templates", "template_versions")
  }

  /**
   * Passing false tells Room that no foreign keys need handling while the five tables are emptied.
   */
  public override fun clearAllTables() {
    super.performClear(false, "panel_accounts", "panel_options", "panel_sessions",
        "panel_templates", "template_versions")
  }

  /**
   * Each DAO interface is mapped to the converter classes its implementation reports. Room uses
   * this map to check that the required type converters are present.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(AccountDao::class, AccountDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OptionDao::class, OptionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SessionDao::class, SessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TemplateDao::class, TemplateDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * An empty set means no auto-migration spec classes are required.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * An empty list is returned, so no automatic migrations are provided from here.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the same lazily built instance on every call.
   */
  public override fun accountDao(): AccountDao = _accountDao.value

  public override fun optionDao(): OptionDao = _optionDao.value

  public override fun sessionDao(): SessionDao = _sessionDao.value

  public override fun templateDao(): TemplateDao = _templateDao.value
}

/*
 * Opens real Room files of KawarDatabase under distinct names and checks router sessions through
 * RouterSessionRepository, panel accounts, versioned templates, first-run seeding and the
 * migration from version 1. Every database built is kept in opened and closed after the test;
 * reopening a name reads the same file again. Each builder adds MIGRATION_1_2, which the version 1
 * test depends on.
 */
package com.example.data

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import com.example.crypto.RouterSecret
import com.example.data.local.RouterSession
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KawarDatabaseTest {
    private val context = RuntimeEnvironment.getApplication()

    private val opened = mutableListOf<KawarDatabase>()
    private fun open(name: String) = Room.databaseBuilder(context, KawarDatabase::class.java, name)
        .addMigrations(KawarDatabase.MIGRATION_1_2).build().also { opened += it }

    @After fun close() = opened.forEach { it.close() }

    @Test
    fun savedRouterSurvivesANewDatabaseAndItsPasswordOpens() = runBlocking {
        val first = open("routers.db")
        val repository = RouterSessionRepository(context, first)
        // The password is sealed with RouterSecret before it is stored.
        repository.insertSession(RouterSession("Bureau", "10.0.0.1", "api", RouterSecret.seal("s3cret"), ssl = true))
        // Another owner's database does not see the legacy routers.
        repository.setOwner("owner-a")
        assertNull(repository.getSessionByName("Bureau"))
        first.close()

        // A repository with no owner set, on a new database over the same file, finds the router
        // again.
        val again = RouterSessionRepository(context, open("routers.db"))
        val saved = again.getSessionByName("Bureau")!!
        // The stored passwdhost stays sealed on disk; passwordPlain opens it.
        assertTrue(RouterSecret.isProtected(saved.passwdhost))
        assertEquals("s3cret", saved.passwordPlain)
        assertEquals(listOf("Bureau"), again.allSessions.first().map { it.name })
        assertTrue(saved.ssl)
        again.deleteSession(saved)
        assertEquals(0, again.getCount())
    }

    @Test
    fun panelAccountIsAddedDisabledAndFoundByEmail() = runBlocking {
        val accounts = open("accounts.db").accountDao()
        accounts.insertAccount(PanelAccount("op@mail.example", "Op", "enc", "operator", true, "Niger", 1, 1L))
        accounts.insertAccount(PanelAccount("big@mail.example", "Big", "enc", "admin", true, "Niger", 3, 1L))
        val op = accounts.getAccountByEmail("op@mail.example")!!
        // Updates by email key with enabled cleared.
        accounts.updateAccount(op.copy(enabled = false))
        assertFalse(accounts.getAccountByEmail("op@mail.example")!!.enabled)
        assertNull(accounts.getAccountByEmail("nobody@mail.example"))
        // The listing is expected in ascending email order.
        assertEquals(listOf("big@mail.example", "op@mail.example"), accounts.getAllAccounts().first().map { it.email })
        accounts.deleteAccount(op)
        assertEquals(1, accounts.getCount())
    }

    @Test
    fun templateVersionsAreKeptAndProtectedNamesNotOverwritten() = runBlocking {
        val templates = open("templates.db").templateDao()
        templates.insertTemplate(VoucherTemplate("promo", "Promo", "v0 \$username"))
        templates.saveVersioned(VoucherTemplate("promo", "Promo", "v1 \$username"))
        // Saving unchanged content a second time must not add a version.
        templates.saveVersioned(VoucherTemplate("promo", "Promo", "v1 \$username"))
        // The state found before the first versioned save is kept as a version too; an unchanged
        // save adds none.
        assertEquals(setOf("v0 \$username", "v1 \$username"), templates.getVersions("promo").map { it.content }.toSet())
        // Exactly two versions: the content found before the first versioned save, and v1.
        assertEquals(2, templates.getVersions("promo").size)

        templates.insertTemplate(VoucherTemplate("default", "Standard", "built-in"))
        // default is a protected name, so saving under it writes a copy under another name and
        // returns it.
        val copy = templates.saveVersioned(VoucherTemplate("default", "Mine", "mine \$username"))
        assertNotEquals("default", copy.name)
        assertEquals("built-in", templates.getTemplate("default")!!.content)
        assertEquals("mine \$username", templates.getTemplate(copy.name)!!.content)
        // A name containing a space is refused.
        assertTrue(runCatching { templates.saveVersioned(VoucherTemplate("bad name", "X", "x")) }.isFailure)
        // promo, default and the copy of default.
        assertEquals(3, templates.getAllTemplates().first().size)
    }

    @Test
    fun firstRunSeedsDefaults() = runBlocking {
        // ensureDefaults seeds an empty file with the super account, options, one router session
        // and three templates.
        val database = open("seeded.db").apply { ensureDefaults() }
        val admin = database.accountDao().getAccountByEmail(KawarDatabase.SUPER_EMAIL)!!
        assertEquals("super", admin.role)
        assertEquals(KawarDatabase.SUPER_PASS_ENC, admin.passEnc)
        assertTrue(database.optionDao().getOptions() != null)
        assertEquals(listOf("Kawar-net"), database.sessionDao().getAllSessions().first().map { it.name })
        assertEquals(listOf("default", "small", "thermal"), database.templateDao().getAllTemplates().first().map { it.name }.sorted())
    }

    @Test
    fun aVersionOneFileIsMigrated() = runBlocking {
        // A version 1 file (no template_versions table) opens after MIGRATION_1_2.
        val file = context.getDatabasePath("old.db").also { it.parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            // These tables must match the version 1 schema, because Room checks the schema after
            // running the migration and fails to open on a mismatch.
            it.execSQL("CREATE TABLE `panel_templates` (`name` TEXT NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, PRIMARY KEY(`name`))")
            it.execSQL("CREATE TABLE `panel_accounts` (`email` TEXT NOT NULL, `name` TEXT NOT NULL, `passEnc` TEXT NOT NULL, `role` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `country` TEXT NOT NULL, `routerCount` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`email`))")
            it.execSQL("CREATE TABLE `panel_options` (`id` INTEGER NOT NULL, `dataJson` TEXT NOT NULL, PRIMARY KEY(`id`))")
            it.execSQL("CREATE TABLE `panel_sessions` (`name` TEXT NOT NULL, `iphost` TEXT NOT NULL, `userhost` TEXT NOT NULL, `passwdhost` TEXT NOT NULL, `hotspotname` TEXT NOT NULL, `dnsname` TEXT NOT NULL, `currency` TEXT NOT NULL, `areload` TEXT NOT NULL, `iface` TEXT NOT NULL, `infolp` TEXT NOT NULL, `idleto` TEXT NOT NULL, `livereport` TEXT NOT NULL, `apiPort` TEXT NOT NULL, `ssl` INTEGER NOT NULL, PRIMARY KEY(`name`))")
            it.execSQL("INSERT INTO panel_templates VALUES ('promo', 'Promo', 'old')")
            // Marking the file as version 1 makes Room run MIGRATION_1_2 when it opens it.
            it.version = 1
        }
        val migrated = open("old.db").templateDao()
        migrated.saveVersioned(VoucherTemplate("promo", "Promo", "new \$username"))
        // The migrated row counts as the first version, so the save yields two.
        assertEquals(2, migrated.getVersions("promo").size)
    }
}

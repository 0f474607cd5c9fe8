/*
 * Defines the Room database for panel accounts, voucher templates, options, router sessions and
 * template versions, and hands out its instances. getDatabase caches one shared instance in a
 * volatile field using double-checked locking. Its creation callback runs ensureDefaults on the IO
 * dispatcher when the file is first created. forOwner instead keeps one database file per uid in a
 * map guarded by a lock. Both builders register the 1→2 migration. ensureDefaults checks each
 * default before writing it, so repeated runs keep existing rows, apart from an outdated compact
 * template.
 */
package com.example.data

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.example.data.local.RouterSession
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Version 2 equals the end version of MIGRATION_1_2, so a file still at version 1 is upgraded
 * through that migration when it is opened.
 */
@Database(
    entities = [
        PanelAccount::class, 
        VoucherTemplate::class, 
        PanelOption::class, 
        RouterSession::class,
        VoucherTemplateVersion::class
    ],
    version = 2,
    exportSchema = false
)
abstract class KawarDatabase : RoomDatabase() {
    abstract fun accountDao(): AccountDao
    abstract fun templateDao(): TemplateDao
    abstract fun optionDao(): OptionDao
    abstract fun sessionDao(): SessionDao

    // Seeds the super-admin account, default options, router session and voucher templates when missing
    suspend fun ensureDefaults() {
        // The first exception from any step is logged and swallowed. The remaining steps are then
        // skipped, and the caller sees no error.
        try {
            // 1. Compte super-admin dédié
            if (accountDao().getAccountByEmail(SUPER_EMAIL) == null) {
                // Seeded only when no account with SUPER_EMAIL exists, so an existing row with
                // that email is never overwritten.
                accountDao().insertAccount(PanelAccount(SUPER_EMAIL, "Super Admin Karim", SUPER_PASS_ENC, "super", true, "Niger (Zinder)", 1, 0L))
            }

            // 2. Options par défaut
            if (optionDao().getOptions() == null) {
                // The options row gets id 1 and holds a freshly constructed AppOptions serialized
                // to JSON.
                optionDao().saveOptions(PanelOption(1, AppOptions().toJson()))
            }

            // 3. Session MikroTik par défaut
            if (sessionDao().getCount() == 0) {
                // Inserted only when the session table is empty. Any existing session, whatever
                // its name, suppresses this default.
                sessionDao().insertSession(RouterSession("Kawar-net", "", "admin", "", "KAWARCONNET+", "hotspot.example", "CFA", "10", "wlan1", "", "disable", "disable", "8728", false))
            }

            // 4. Template Standard A4 / Grille par défaut
            val defaultStandard = templateDao().getTemplate("default")
            if (defaultStandard == null) {
                // Each ${'$'} yields a literal dollar sign, so placeholders such as $username are
                // stored as text rather than being expanded by Kotlin.
                templateDao().insertTemplate(
                    VoucherTemplate(
                        "default",
                        "Standard (A4 / Grille)",
                        """
========================================
           ${'$'}hotspotname
      Code Hotspot / Ticket Wi-Fi
========================================
Numéro      : #${'$'}num
Profil      : ${'$'}profile
Prix        : ${'$'}price
Validité    : ${'$'}validity
Limite Tps  : ${'$'}timelimit
----------------------------------------
IDENTIFIANTS DE CONNEXION:
Nom/Code    : ${'$'}username
Mot de Passe: ${'$'}password
----------------------------------------
Connexion: Connectez-vous au réseau Wi-Fi,
ouvrez http://${'$'}dnsname/
========================================
"""
                    )
                )
            }

            // 5. Template 2: Thermique (POS 80mm/58mm)
            val defaultThermal = templateDao().getTemplate("thermal")
            if (defaultThermal == null) {
                templateDao().insertTemplate(
                    VoucherTemplate(
                        "thermal",
                        "Thermique (POS 58mm / 80mm)",
                        """
================================
         ${'$'}hotspotname
================================
Ticket : #${'$'}num
Profil : ${'$'}profile
Prix   : ${'$'}price
--------------------------------
Utilisateur : ${'$'}username
Mot de Passe: ${'$'}password
--------------------------------
Validité    : ${'$'}validity
Limite      : ${'$'}timelimit
Portail     : ${'$'}dnsname
================================
   Merci pour votre fidélité
================================
"""
                    )
                )
            }

            // 6. Template 3: Compact (mini ticket); an old version without the duration line is replaced
            val existingSmall = templateDao().getTemplate("small")
            // Both sides are trimmed before comparing, so surrounding newlines do not matter. Only
            // a missing row or an exact match of the older layout without the Durée line is
            // rewritten, and any other edited text is left alone.
            if (existingSmall == null || existingSmall.content.trim() == "\n[\$hotspotname] Ticket #\$num\nUtilisateur : \$username\nMot de Passe: \$password\nProfil: \$profile | Prix: \$price | Val: \$validity\n".trim()) {
                // Replacing the older layout keeps its existing title; a new row gets the default
                // title.
                val title = existingSmall?.title ?: "Compact (Mini ticket)"
                templateDao().insertTemplate(
                    VoucherTemplate(
                        "small",
                        title,
                        """
[${'$'}hotspotname] Ticket #${'$'}num
Utilisateur : ${'$'}username
Mot de Passe: ${'$'}password
Profil: ${'$'}profile | Prix: ${'$'}price | Val: ${'$'}validity
Durée: ${'$'}timelimit
"""
                    )
                )
            }
        } catch (e: Throwable) {
            Log.e("KawarDatabase", "Failed in ensureDefaults: ${e.message}", e)
        }
    }

    companion object {
        /**
         * Volatile lets threads that skip the lock still see an instance assigned by another
         * thread.
         */
        @Volatile
        private var INSTANCE: KawarDatabase? = null

        // 🔑 Migration 1 -> 2 : adds the template_versions table and its index (no data loss)
        val MIGRATION_1_2 = object : Migration(1, 2) {
            // IF NOT EXISTS makes rerunning harmless. The columns must match the
            // VoucherTemplateVersion entity, or Room's schema check fails when the database opens.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS template_versions (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, templateName TEXT NOT NULL, title TEXT NOT NULL, content TEXT NOT NULL, createdAt INTEGER NOT NULL)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_template_versions_templateName ON template_versions(templateName)"
                )
            }
        }

        // Static identity of the super-admin
        const val SUPER_EMAIL = "superadmin@mail.example"
        const val SUPER_ALIAS = "kawar"
        // Encoded super-admin password
        const val SUPER_PASS_ENC = "SUPER_PASS_ENC_PLACEHOLDER"

        // 🔒 Per-operator isolated databases, cached by uid; the file name comes from a hash of the uid.
        private val ownerDatabases = mutableMapOf<String, KawarDatabase>()

        /**
         * Holding the map's lock makes check-and-create atomic, so concurrent callers with the
         * same uid share one instance. A blank uid throws IllegalArgumentException. No callback is
         * added here, so ensureDefaults does not run automatically for these files.
         */
        fun forOwner(context: Context, uid: String): KawarDatabase = synchronized(ownerDatabases) {
            require(uid.isNotBlank())
            ownerDatabases.getOrPut(uid) {
                // Empreinte stable (non réversible) de l'uid → nom de fichier opaque
                val stable = MessageDigest.getInstance("SHA-256")
                    .digest(uid.toByteArray())
                    .joinToString("") { "%02x".format(it) }
                // The 32-byte SHA-256 digest becomes 64 lowercase hex characters, so a given uid
                // always maps to the same file name and the uid text never appears in it.
                Room.databaseBuilder(
                    context.applicationContext,
                    KawarDatabase::class.java,
                    "kawar_account_$stable.db"
                )
                .addMigrations(MIGRATION_1_2)
                .build()
            }
        }

        fun getDatabase(context: Context): KawarDatabase {
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built the instance while this one waited for the lock;
                // that instance is returned instead of building a second one.
                INSTANCE?.let { return it }
                var instance: KawarDatabase? = null
                instance = Room.databaseBuilder(
                    context.applicationContext,
                    KawarDatabase::class.java,
                    "kawarconnet_plus_v6.db"
                )
                .addMigrations(MIGRATION_1_2)
                .addCallback(object : Callback() {
                    // onCreate fires only when the database file is first created, not on later
                    // opens or after migrations.
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        super.onCreate(db)
                        // Seeding runs asynchronously, so queries issued right after creation may
                        // not yet see the default rows.
                        CoroutineScope(Dispatchers.IO).launch {
                            try {
                                // Falls back from the local builder result to the cached field,
                                // and finally to getDatabase, to find an instance to seed.
                                val database = instance ?: INSTANCE ?: getDatabase(context)
                                database.ensureDefaults()
                            } catch (e: Throwable) {
                                Log.e("KawarDatabase", "Error seeding database: ${e.message}", e)
                            }
                        }
                    }
                })
                .build()
                // Published only after build() returns, so the unlocked fast path never sees a
                // partly built value.
                INSTANCE = instance
                instance
            }
        }
    }
}

/*
 * Builds the Room database that caches namespaces, encrypted cache entries and encrypted sync
 * cursors. createOpenDelegate supplies the create script, the drop script, the open and migration
 * hooks, and a validator that compares each table with what is on disk. Room runs createAllTables
 * on a fresh file, the migrate hooks around a migration, and onOpen on every open. The
 * invalidation tracker and clearAllTables both name the same three tables, and cacheDao hands out
 * one lazily built DAO bound to this instance. Both child tables cascade deletes from
 * cache_namespaces, so removing a namespace row removes its entries and cursors.
 */
package one.agents.mobile.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(
    "UNCHECKED_CAST",
    "CAST_NEVER_SUCCEEDS",
    "REDUNDANT_PROJECTION",
)
/**
 * Concrete MobileCacheDatabase whose abstract hooks are all answered with this three-table schema.
 */
public class MobileCacheDatabase_Impl : MobileCacheDatabase() {
    /**
     * Built on the first cacheDao call and reused afterwards; Kotlin's default lazy is
     * synchronized, so concurrent callers get the same instance.
     */
    private val _mobileCacheDao: Lazy<MobileCacheDao> = lazy {
        MobileCacheDao_Impl(this)
    }

    override fun createOpenDelegate(): RoomOpenDelegate {
        // Schema version 1 with two identity hashes; the first must equal the value
        // createAllTables writes into room_master_table, or a later open will not recognise the
        // stored schema as this one.
        val _openDelegate: RoomOpenDelegate = object :
            RoomOpenDelegate(1, "54b951d1bfd775d933138a714e466010", "14a5664b7f6d09c0b591feee853ed657")
                {
            override fun createAllTables(connection: SQLiteConnection) {
                // One row per namespace keyed by namespaceId; no column has a default, so every
                // insert must supply all three values.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `cache_namespaces` (`namespaceId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `authorizationRevision` TEXT NOT NULL, PRIMARY KEY(`namespaceId`))")
                // The composite key allows one entry per namespace, kind and id; a second write
                // for the same triple collides unless the DAO replaces it. ON DELETE CASCADE
                // removes a namespace's entries along with it, but only while foreign keys are
                // enabled, which onOpen does.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `encrypted_cache_entries` (`namespaceId` TEXT NOT NULL, `resourceKind` TEXT NOT NULL, `resourceId` TEXT NOT NULL, `revision` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `retentionClass` TEXT NOT NULL, `encryptedPayload` BLOB NOT NULL, PRIMARY KEY(`namespaceId`, `resourceKind`, `resourceId`), FOREIGN KEY(`namespaceId`) REFERENCES `cache_namespaces`(`namespaceId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
                // namespaceId leads the index, so SQLite can use it for filters on namespaceId, or
                // namespaceId plus resourceKind with an optional updatedAt condition, but not for
                // resourceKind alone.
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_encrypted_cache_entries_namespaceId_resourceKind_updatedAt` ON `encrypted_cache_entries` (`namespaceId`, `resourceKind`, `updatedAt`)")
                // One cursor per namespace and feed, cascading from cache_namespaces just like the
                // entries table.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `encrypted_sync_cursors` (`namespaceId` TEXT NOT NULL, `feedId` TEXT NOT NULL, `revision` TEXT NOT NULL, `encryptedCursor` BLOB NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`namespaceId`, `feedId`), FOREIGN KEY(`namespaceId`) REFERENCES `cache_namespaces`(`namespaceId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // Records the schema hash that later opens compare against.
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '54b951d1bfd775d933138a714e466010')")
            }

            // Drops only the three entity tables and leaves room_master_table; Room calls this
            // when it rebuilds the schema destructively instead of migrating it.
            override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `cache_namespaces`")
                connection.execSQL("DROP TABLE IF EXISTS `encrypted_cache_entries`")
                connection.execSQL("DROP TABLE IF EXISTS `encrypted_sync_cursors`")
            }

            // Nothing extra runs after first creation; the tables come from createAllTables alone.
            public override fun onCreate(connection: SQLiteConnection) {
            }

            public override fun onOpen(connection: SQLiteConnection) {
                connection.execSQL("PRAGMA foreign_keys = ON")
                // Starts change tracking on this connection for the tables listed in
                // createInvalidationTracker.
                internalInitInvalidationTracker(connection)
            }

            public override fun onPreMigrate(connection: SQLiteConnection) {
                // Clears any full-text-search sync triggers before a migration runs.
                dropFtsSyncTriggers(connection)
            }

            public override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // Rebuilds the expected shape of each table and compares it with what SQLite reports,
            // one table at a time. The first mismatch returns false with an Expected/Found message
            // naming the entity class, and the tables after it are not checked.
            public override fun onValidateSchema(connection: SQLiteConnection):
                    RoomOpenDelegate.ValidationResult {
                val _columnsCacheNamespaces: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // The fourth argument is the column's position in the primary key: 1 here, and 0
                // for columns outside the key.
                _columnsCacheNamespaces.put("namespaceId", TableInfo.Column("namespaceId", "TEXT",
                    true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCacheNamespaces.put("createdAt", TableInfo.Column("createdAt", "INTEGER",
                    true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCacheNamespaces.put("authorizationRevision",
                    TableInfo.Column("authorizationRevision", "TEXT", true, 0, null,
                    TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysCacheNamespaces: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesCacheNamespaces: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoCacheNamespaces: TableInfo = TableInfo("cache_namespaces",
                    _columnsCacheNamespaces, _foreignKeysCacheNamespaces, _indicesCacheNamespaces)
                val _existingCacheNamespaces: TableInfo =
                    read(connection, "cache_namespaces")
                // Compares columns, foreign keys and indices as Room reads them, so a different
                // column type, nullability or key position fails here.
                if (!_infoCacheNamespaces.equals(_existingCacheNamespaces)) {
                    return RoomOpenDelegate.ValidationResult(false, """
                            |cache_namespaces(one.agents.mobile.local.CacheNamespaceEntity).
                            | Expected:
                            |""".trimMargin() + _infoCacheNamespaces + """
                            |
                            | Found:
                            |""".trimMargin() + _existingCacheNamespaces)
                }
                val _columnsEncryptedCacheEntries: MutableMap<String, TableInfo.Column> =
                    mutableMapOf()
                // Key positions 1, 2 and 3 must follow the column order in PRIMARY
                // KEY(namespaceId, resourceKind, resourceId) from createAllTables.
                _columnsEncryptedCacheEntries.put("namespaceId", TableInfo.Column("namespaceId",
                    "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEncryptedCacheEntries.put("resourceKind", TableInfo.Column("resourceKind",
                    "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEncryptedCacheEntries.put("resourceId", TableInfo.Column("resourceId",
                    "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEncryptedCacheEntries.put("revision", TableInfo.Column("revision", "TEXT",
                    true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEncryptedCacheEntries.put("updatedAt", TableInfo.Column("updatedAt",
                    "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEncryptedCacheEntries.put("retentionClass",
                    TableInfo.Column("retentionClass", "TEXT", true, 0, null,
                    TableInfo.CREATED_FROM_ENTITY))
                _columnsEncryptedCacheEntries.put("encryptedPayload",
                    TableInfo.Column("encryptedPayload", "BLOB", true, 0, null,
                    TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysEncryptedCacheEntries: MutableSet<TableInfo.ForeignKey> =
                    mutableSetOf()
                // Arguments are the parent table, on-delete CASCADE, on-update NO ACTION, then the
                // child and parent columns, mirroring the REFERENCES clause in createAllTables.
                _foreignKeysEncryptedCacheEntries.add(TableInfo.ForeignKey("cache_namespaces",
                    "CASCADE", "NO ACTION", listOf("namespaceId"), listOf("namespaceId")))
                val _indicesEncryptedCacheEntries: MutableSet<TableInfo.Index> = mutableSetOf()
                // A non-unique index with all three columns ascending; its name and column order
                // must match the CREATE INDEX statement.
                _indicesEncryptedCacheEntries.add(TableInfo.Index("index_encrypted_cache_entries_namespaceId_resourceKind_updatedAt",
                    false, listOf("namespaceId", "resourceKind", "updatedAt"), listOf("ASC", "ASC",
                    "ASC")))
                val _infoEncryptedCacheEntries: TableInfo = TableInfo("encrypted_cache_entries",
                    _columnsEncryptedCacheEntries, _foreignKeysEncryptedCacheEntries,
                    _indicesEncryptedCacheEntries)
                val _existingEncryptedCacheEntries: TableInfo =
                    read(connection, "encrypted_cache_entries")
                if (!_infoEncryptedCacheEntries.equals(_existingEncryptedCacheEntries)) {
                    return RoomOpenDelegate.ValidationResult(false, """
                            |encrypted_cache_entries(one.agents.mobile.local.EncryptedCacheEntryEntity).
                            | Expected:
                            |""".trimMargin() + _infoEncryptedCacheEntries + """
                            |
                            | Found:
                            |""".trimMargin() + _existingEncryptedCacheEntries)
                }
                val _columnsEncryptedSyncCursors: MutableMap<String, TableInfo.Column> =
                    mutableMapOf()
                _columnsEncryptedSyncCursors.put("namespaceId", TableInfo.Column("namespaceId",
                    "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEncryptedSyncCursors.put("feedId", TableInfo.Column("feedId", "TEXT", true,
                    2, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEncryptedSyncCursors.put("revision", TableInfo.Column("revision", "TEXT",
                    true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEncryptedSyncCursors.put("encryptedCursor",
                    TableInfo.Column("encryptedCursor", "BLOB", true, 0, null,
                    TableInfo.CREATED_FROM_ENTITY))
                _columnsEncryptedSyncCursors.put("updatedAt", TableInfo.Column("updatedAt",
                    "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysEncryptedSyncCursors: MutableSet<TableInfo.ForeignKey> =
                    mutableSetOf()
                // Same cascade rule as the entries table, checked against the REFERENCES clause
                // for encrypted_sync_cursors.
                _foreignKeysEncryptedSyncCursors.add(TableInfo.ForeignKey("cache_namespaces",
                    "CASCADE", "NO ACTION", listOf("namespaceId"), listOf("namespaceId")))
                // No index is declared on this table, so the expected set stays empty.
                val _indicesEncryptedSyncCursors: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoEncryptedSyncCursors: TableInfo = TableInfo("encrypted_sync_cursors",
                    _columnsEncryptedSyncCursors, _foreignKeysEncryptedSyncCursors,
                    _indicesEncryptedSyncCursors)
                val _existingEncryptedSyncCursors: TableInfo =
                    read(connection, "encrypted_sync_cursors")
                if (!_infoEncryptedSyncCursors.equals(_existingEncryptedSyncCursors)) {
                    return RoomOpenDelegate.ValidationResult(false, """
                            |encrypted_sync_cursors(one.agents.mobile.local.EncryptedSyncCursorEntity).
                            | Expected:
                            |""".trimMargin() + _infoEncryptedSyncCursors + """
                            |
                            | Found:
                            |""".trimMargin() + _existingEncryptedSyncCursors)
                }
                // Reached only when all three tables match.
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    /**
     * There are no full-text-search shadow tables and no views, so both maps stay empty and only
     * the three base tables are observed.
     */
    override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "cache_namespaces",
            "encrypted_cache_entries", "encrypted_sync_cursors")
    }

    public override fun clearAllTables() {
        // The true flag tells Room the tables have foreign keys, so it handles those constraints
        // while it deletes every row from all three tables.
        super.performClear(true, "cache_namespaces", "encrypted_cache_entries",
            "encrypted_sync_cursors")
    }

    /**
     * Maps the DAO class to the converter classes it declares, so Room can match supplied
     * converter instances to the DAO that needs them.
     */
    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        _typeConvertersMap.put(MobileCacheDao::class,
                MobileCacheDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * Version 1 has no auto-migrations, so this set and the list built in createAutoMigrations are
     * both empty.
     */
    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    public override
            fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
            AutoMigrationSpec>): List<Migration> {
        val _autoMigrations: MutableList<Migration> = ArrayList()
        return _autoMigrations
    }

    /**
     * Every call returns the same DAO instance held by the lazy field.
     */
    public override fun cacheDao(): MobileCacheDao = _mobileCacheDao.value
}

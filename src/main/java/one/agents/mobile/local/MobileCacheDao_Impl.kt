/*
 * Stores encrypted cache payloads and encrypted sync cursors in SQLite, grouped by namespace id.
 * Three insert adapters are built once in the constructor. Each pairs an SQL statement with a
 * binder that maps entity fields to numbered placeholders. Reads prepare a statement, bind their
 * arguments, step once and map the row by column name. Every operation runs inside
 * performSuspending: writes use a read-write transaction, and reads use a read-only connection
 * without one. Each prepared statement is closed in a finally block, so a failed bind or read
 * still releases it.
 */
package one.agents.mobile.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ktlint", "warnings")
public class MobileCacheDao_Impl(
  __db: RoomDatabase,
) : MobileCacheDao {
  /**
   * Database whose connections every method borrows through performSuspending; assigned once in
   * init.
   */
  private val __db: RoomDatabase

  /**
   * Namespace adapter using INSERT OR IGNORE: a row that conflicts with an existing one is
   * dropped, so the stored createdAt and authorizationRevision are kept.
   */
  private val __insertAdapterOfCacheNamespaceEntity: EntityInsertAdapter<CacheNamespaceEntity>

  /**
   * Entry adapter using INSERT OR REPLACE: a conflicting row is removed and the new one is written
   * whole, payload included.
   */
  private val __insertAdapterOfEncryptedCacheEntryEntity: EntityInsertAdapter<EncryptedCacheEntryEntity>

  /**
   * Cursor adapter with the same replace behaviour as entries, so the latest revision, cursor blob
   * and updatedAt win.
   */
  private val __insertAdapterOfEncryptedSyncCursorEntity: EntityInsertAdapter<EncryptedSyncCursorEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCacheNamespaceEntity = object : EntityInsertAdapter<CacheNamespaceEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `cache_namespaces` (`namespaceId`,`createdAt`,`authorizationRevision`)" +
          " VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CacheNamespaceEntity) {
        // Placeholder indices are 1-based and must follow the column order written in the query
        // text above.
        statement.bindText(1, entity.namespaceId)
        statement.bindLong(2, entity.createdAt)
        statement.bindText(3, entity.authorizationRevision)
      }
    }
    this.__insertAdapterOfEncryptedCacheEntryEntity = object : EntityInsertAdapter<EncryptedCacheEntryEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `encrypted_cache_entries` (`namespaceId`,`resourceKind`,`resourceId`,`revision`,`updatedAt`,`retentionClass`,`encryptedPayload`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EncryptedCacheEntryEntity) {
        statement.bindText(1, entity.namespaceId)
        statement.bindText(2, entity.resourceKind)
        statement.bindText(3, entity.resourceId)
        statement.bindText(4, entity.revision)
        statement.bindLong(5, entity.updatedAt)
        statement.bindText(6, entity.retentionClass)
        statement.bindBlob(7, entity.encryptedPayload)
      }
    }
    this.__insertAdapterOfEncryptedSyncCursorEntity = object : EntityInsertAdapter<EncryptedSyncCursorEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `encrypted_sync_cursors` (`namespaceId`,`feedId`,`revision`,`encryptedCursor`,`updatedAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EncryptedSyncCursorEntity) {
        statement.bindText(1, entity.namespaceId)
        statement.bindText(2, entity.feedId)
        statement.bindText(3, entity.revision)
        statement.bindBlob(4, entity.encryptedCursor)
        statement.bindLong(5, entity.updatedAt)
      }
    }
  }

  /**
   * Runs in a read-write transaction. Calling it again for an existing namespace leaves that row
   * untouched and raises no error.
   */
  public override suspend fun createNamespaceIfAbsent(namespace: CacheNamespaceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCacheNamespaceEntity.insert(_connection, namespace)
  }

  /**
   * The whole list is written inside one transaction, so an exception partway through propagates
   * and no row of the batch is kept. An empty list writes nothing.
   */
  public override suspend fun upsertEntries(entries: List<EncryptedCacheEntryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEncryptedCacheEntryEntity.insert(_connection, entries)
  }

  public override suspend fun upsertCursors(cursors: List<EncryptedSyncCursorEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEncryptedSyncCursorEntity.insert(_connection, cursors)
  }

  /**
   * EXISTS always yields exactly one row holding 0 or 1, which is read as a long and turned into a
   * Boolean. The false branch only applies if stepping returns no row.
   */
  public override suspend fun namespaceExists(namespaceId: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM cache_namespaces WHERE namespaceId = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, namespaceId)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one entry by namespace, kind and id. Because the query selects every column, column
   * positions are found by name, and a missing column throws instead of reading the wrong field.
   */
  public override suspend fun entry(
    namespaceId: String,
    resourceKind: String,
    resourceId: String,
  ): EncryptedCacheEntryEntity? {
    val _sql: String = "SELECT * FROM encrypted_cache_entries WHERE namespaceId = ? AND resourceKind = ? AND resourceId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, namespaceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, resourceKind)
        _argIndex = 3
        _stmt.bindText(_argIndex, resourceId)
        val _columnIndexOfNamespaceId: Int = getColumnIndexOrThrow(_stmt, "namespaceId")
        val _columnIndexOfResourceKind: Int = getColumnIndexOrThrow(_stmt, "resourceKind")
        val _columnIndexOfResourceId: Int = getColumnIndexOrThrow(_stmt, "resourceId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfRetentionClass: Int = getColumnIndexOrThrow(_stmt, "retentionClass")
        val _columnIndexOfEncryptedPayload: Int = getColumnIndexOrThrow(_stmt, "encryptedPayload")
        // Only the first row is read; the result is null when no row matches.
        val _result: EncryptedCacheEntryEntity?
        if (_stmt.step()) {
          val _tmpNamespaceId: String
          _tmpNamespaceId = _stmt.getText(_columnIndexOfNamespaceId)
          val _tmpResourceKind: String
          _tmpResourceKind = _stmt.getText(_columnIndexOfResourceKind)
          val _tmpResourceId: String
          _tmpResourceId = _stmt.getText(_columnIndexOfResourceId)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpRetentionClass: String
          _tmpRetentionClass = _stmt.getText(_columnIndexOfRetentionClass)
          val _tmpEncryptedPayload: ByteArray
          _tmpEncryptedPayload = _stmt.getBlob(_columnIndexOfEncryptedPayload)
          _result = EncryptedCacheEntryEntity(_tmpNamespaceId,_tmpResourceKind,_tmpResourceId,_tmpRevision,_tmpUpdatedAt,_tmpRetentionClass,_tmpEncryptedPayload)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same lookup pattern as entry, keyed by namespace and feed; returns null when no cursor is
   * stored.
   */
  public override suspend fun cursor(namespaceId: String, feedId: String): EncryptedSyncCursorEntity? {
    val _sql: String = "SELECT * FROM encrypted_sync_cursors WHERE namespaceId = ? AND feedId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, namespaceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, feedId)
        val _columnIndexOfNamespaceId: Int = getColumnIndexOrThrow(_stmt, "namespaceId")
        val _columnIndexOfFeedId: Int = getColumnIndexOrThrow(_stmt, "feedId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfEncryptedCursor: Int = getColumnIndexOrThrow(_stmt, "encryptedCursor")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: EncryptedSyncCursorEntity?
        if (_stmt.step()) {
          val _tmpNamespaceId: String
          _tmpNamespaceId = _stmt.getText(_columnIndexOfNamespaceId)
          val _tmpFeedId: String
          _tmpFeedId = _stmt.getText(_columnIndexOfFeedId)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpEncryptedCursor: ByteArray
          _tmpEncryptedCursor = _stmt.getBlob(_columnIndexOfEncryptedCursor)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = EncryptedSyncCursorEntity(_tmpNamespaceId,_tmpFeedId,_tmpRevision,_tmpEncryptedCursor,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sums the byte length of every encrypted payload in the namespace except private avatars, and
   * COALESCE turns the NULL sum of an empty set into 0. For payloads of 100 and 250 bytes plus a
   * 40-byte avatar, this returns 350 and avatarBytes returns 40, so together the two cover the
   * namespace.
   */
  public override suspend fun contentBytes(namespaceId: String): Long {
    val _sql: String = "SELECT COALESCE(SUM(length(encryptedPayload)), 0) FROM encrypted_cache_entries WHERE namespaceId = ? AND resourceKind != 'private_avatar'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, namespaceId)
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counterpart of contentBytes, restricted to the 'private_avatar' kind so avatar size is
   * measured apart from other content.
   */
  public override suspend fun avatarBytes(namespaceId: String): Long {
    val _sql: String = "SELECT COALESCE(SUM(length(encryptedPayload)), 0) FROM encrypted_cache_entries WHERE namespaceId = ? AND resourceKind = 'private_avatar'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, namespaceId)
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only entries marked 'rebuildable' in this namespace; entries with any other retention
   * class stay. A single step executes the delete, and no row count is returned.
   */
  public override suspend fun clearRebuildable(namespaceId: String) {
    val _sql: String = "DELETE FROM encrypted_cache_entries WHERE namespaceId = ? AND retentionClass = 'rebuildable'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, namespaceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only the namespace row; this statement itself touches no entries or cursors.
   */
  public override suspend fun deleteNamespace(namespaceId: String) {
    val _sql: String = "DELETE FROM cache_namespaces WHERE namespaceId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, namespaceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every stored field is bound and read directly as text,
     * long or blob.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

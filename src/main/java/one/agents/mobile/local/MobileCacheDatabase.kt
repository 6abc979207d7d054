/*
 * Declares the SQLite database that holds cache namespaces, encrypted entries and sync cursors at
 * schema version 1, with the schema exported, and exposes the cache DAO.
 */
package one.agents.mobile.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        CacheNamespaceEntity::class,
        EncryptedCacheEntryEntity::class,
        EncryptedSyncCursorEntity::class,
    ],
    version = 1,
    exportSchema = true,
)
abstract class MobileCacheDatabase : RoomDatabase() {
    abstract fun cacheDao(): MobileCacheDao

    companion object {
        const val FILE_NAME = "agents_one_mobile_cache.db"

        fun open(context: Context): MobileCacheDatabase {
            // The application context keeps the database from holding an activity. Each call
            // builds a new instance, and write-ahead logging lets reads continue while a write is
            // in progress.
            val appContext = context.applicationContext
            return Room.databaseBuilder(
                appContext,
                MobileCacheDatabase::class.java,
                FILE_NAME,
            )
                .setJournalMode(JournalMode.WRITE_AHEAD_LOGGING)
                .build()
        }
    }
}

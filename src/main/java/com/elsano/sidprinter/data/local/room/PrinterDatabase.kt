/*
 * Builds one process-wide Room database holding print jobs and hands out its DAO.
 */
package com.elsano.sidprinter.data.local.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [PrintJobEntity::class],
    version = 1,
    exportSchema = false
)
abstract class PrinterDatabase : RoomDatabase() {
    abstract fun printJobDao(): PrintJobDao

    companion object {
        /**
         * Volatile makes a stored instance visible to other threads without locking.
         */
        @Volatile
        private var INSTANCE: PrinterDatabase? = null

        fun getDatabase(context: Context): PrinterDatabase {
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                INSTANCE?.let { return it }
                // Uses the application context so the database holds no activity; the file is
                // named sidprinter_database.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    PrinterDatabase::class.java,
                    "sidprinter_database"
                ).build()
                INSTANCE = instance
                instance
            }
        }
    }
}

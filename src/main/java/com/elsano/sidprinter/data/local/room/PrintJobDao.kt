/*
 * Declares Room operations on the print_jobs table: row writes, lookups by id or request hash, a
 * live newest-first list, and oldest-first queues of unfinished and retryable failed jobs. Only
 * the Flow query is non-suspending.
 */
package com.elsano.sidprinter.data.local.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PrintJobDao {
    /**
     * With REPLACE, a clash on id or the unique requestHash deletes the old row before inserting;
     * returns the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(job: PrintJobEntity): Long

    @Update
    suspend fun update(job: PrintJobEntity)

    @Delete
    suspend fun delete(job: PrintJobEntity)

    @Query("SELECT * FROM print_jobs WHERE id = :id")
    suspend fun getJobById(id: Long): PrintJobEntity?

    @Query("SELECT * FROM print_jobs WHERE requestHash = :hash LIMIT 1")
    suspend fun getJobByHash(hash: String): PrintJobEntity?

    @Query("SELECT * FROM print_jobs ORDER BY createdAt DESC")
    fun getAllJobsFlow(): Flow<List<PrintJobEntity>>

    @Query("SELECT * FROM print_jobs WHERE status IN ('PENDING', 'PRINTING', 'READY') ORDER BY createdAt ASC")
    suspend fun getPendingJobs(): List<PrintJobEntity>
    
    /**
     * Jobs whose attempts equal or exceed maxAttempts are left out.
     */
    @Query("SELECT * FROM print_jobs WHERE status = 'FAILED' AND attempts < :maxAttempts ORDER BY createdAt ASC")
    suspend fun getFailedJobsForRetry(maxAttempts: Int): List<PrintJobEntity>

    @Query("DELETE FROM print_jobs")
    suspend fun clearAll()

    @Query("SELECT COUNT(*) FROM print_jobs WHERE temporaryFilePath = :path")
    suspend fun getJobCountWithFilePath(path: String): Int
}

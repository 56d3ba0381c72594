/*
 * Defines the print_jobs row: job status, timing, attempts and errors stored as plain strings,
 * longs and ints.
 */
package com.elsano.sidprinter.data.local.room

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows at most one row per requestHash.
 */
@Entity(
    tableName = "print_jobs",
    indices = [Index(value = ["requestHash"], unique = true)]
)
data class PrintJobEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val externalId: String?,
    val requestHash: String,
    val type: String,
    val source: String,
    val createdAt: Long,
    val startedAt: Long? = null,
    val finishedAt: Long? = null,
    val status: String,
    val copies: Int,
    val attempts: Int = 0,
    val errorCode: String? = null,
    val errorMessageSanitized: String? = null,
    val temporaryFilePath: String? = null,
    val returnUri: String? = null
)

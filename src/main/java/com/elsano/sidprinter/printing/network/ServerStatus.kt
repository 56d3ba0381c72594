package com.elsano.sidprinter.printing.network

import kotlinx.serialization.Serializable

/** Serializable server status: status, app name and version. */
@Serializable
data class ServerStatus(
    val status: String,
    val app: String,
    val version: String,
)

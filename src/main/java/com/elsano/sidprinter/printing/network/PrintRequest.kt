package com.elsano.sidprinter.printing.network

import kotlinx.serialization.Serializable

/**
 * Serializable print request.
 *
 * [type] defaults to `"raw"` and [copies] to `1`; [data] is required.
 */
@Serializable
data class PrintRequest(
    val type: String = "raw",
    val data: String,
    val copies: Int = 1,
)

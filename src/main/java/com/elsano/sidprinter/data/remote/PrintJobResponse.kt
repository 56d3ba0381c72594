/*
 * Holds a decoded print job reply, where success and type are required and any other key may be
 * missing and default to null.
 */
package com.elsano.sidprinter.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PrintJobResponse(
    val success: Boolean,
    val type: String,
    val encoding: String? = null,
    val copies: Int? = null,
    val data: String? = null,
    val url: String? = null
)

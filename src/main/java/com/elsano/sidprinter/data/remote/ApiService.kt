/*
 * Retrofit sends a GET for a print job to a full URL the caller supplies, with the given
 * Authorization header.
 */
package com.elsano.sidprinter.data.remote

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url

interface ApiService {

    @GET
    suspend fun getPrintJob(
        @Url url: String,
        @Header("Authorization") authHeader: String
    ): PrintJobResponse
}

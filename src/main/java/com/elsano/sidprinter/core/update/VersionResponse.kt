/*
 * Carries an app version's code, name, APK link and release notes, decodable by
 * kotlinx.serialization.
 */
package com.elsano.sidprinter.core.update

import kotlinx.serialization.Serializable

@Serializable
data class VersionResponse(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val releaseNotes: String
)

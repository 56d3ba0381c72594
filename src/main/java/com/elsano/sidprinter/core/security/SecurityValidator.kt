/*
 * Checks a remote print URL against the security settings before anything is downloaded: HTTPS
 * when it is required, and the host against the allowed domains. A local file reference (a
 * file:// URL or a bare path, as shared PDFs arrive) is not a remote URL and passes.
 */
package com.elsano.sidprinter.core.security

import android.net.Uri

sealed interface SecurityResult {
    data object Valid : SecurityResult
    data class Error(val message: String) : SecurityResult
}

object SecurityValidator {

    /**
     * An empty allowedDomains set allows every host; otherwise the host must equal one of the
     * domains or be a subdomain of one, compared without case.
     */
    fun validateUrl(url: String, requireHttps: Boolean, allowedDomains: Set<String>): SecurityResult {
        val uri = Uri.parse(url.trim())
        val scheme = uri.scheme?.lowercase() ?: return SecurityResult.Valid
        if (scheme == "file") return SecurityResult.Valid
        if (requireHttps && scheme != "https") {
            return SecurityResult.Error("La URL debe usar HTTPS.")
        }
        val host = uri.host?.lowercase() ?: ""
        if (allowedDomains.isNotEmpty() && allowedDomains.none { domain ->
                val d = domain.trim().lowercase()
                d.isNotEmpty() && (host == d || host.endsWith(".$d"))
            }) {
            return SecurityResult.Error("El dominio $host no está en la lista de dominios autorizados.")
        }
        return SecurityResult.Valid
    }
}

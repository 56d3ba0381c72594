/*
 * Wraps Android logging under a single tag and passes every message through sanitize first.
 * Sanitizing masks credential-like values and shortens long encoded payloads before they reach the
 * log.
 */
package com.elsano.sidprinter.core.logging

import android.util.Log

object SanitizedLogger {

    private const val TAG = "SIDPrinter"

    fun d(message: String) {
        Log.d(TAG, sanitize(message))
    }

    fun i(message: String) {
        Log.i(TAG, sanitize(message))
    }

    fun w(message: String, throwable: Throwable? = null) {
        Log.w(TAG, sanitize(message), throwable)
    }

    fun e(message: String, throwable: Throwable? = null) {
        Log.e(TAG, sanitize(message), throwable)
    }

    fun sanitize(input: String): String {
        var output = input

        // Hide token, bearer, and authorization patterns (e.g., token=..., bearer: ...,
        // authorization: Bearer ...)
        val tokenRegex = Regex("""(?i)(token|bearer|authorization)[:=]\s*((?:bearer|basic|token)\s+)?([a-zA-Z0-9_\-\.\~\+\/\=]+)""")
        // The key keeps its matched casing, but whatever separator and spacing followed it is
        // always rewritten as "="; a scheme word before the value is kept and the value after it
        // is masked.
        output = tokenRegex.replace(output) { matchResult ->
            val key = matchResult.groupValues[1]
            val scheme = matchResult.groupValues[2]
            val value = matchResult.groupValues[3]
            // Values longer than 8 characters keep their first and last four, so
            // token=abcdefghijkl becomes token=abcd...ijkl. Shorter values are hidden completely.
            if (value.length > 8) {
                "$key=$scheme${value.take(4)}...${value.takeLast(4)}"
            } else {
                "$key=$scheme***"
            }
        }

        // Truncate typical long Base64/encoded payloads leaking into parameters (e.g., data=... / base64=...)
        val dataRegex = Regex("""(?i)(data|base64|encoding)[:=]\s*([a-zA-Z0-9_\-\.\~\+\/\=]{100,})""")
        // This runs after token masking and only matches values of 100 or more allowed characters.
        // A 150-character data value keeps 10 characters at each end and reports its length of
        // 150.
        output = dataRegex.replace(output) { matchResult ->
            val key = matchResult.groupValues[1]
            val value = matchResult.groupValues[2]
            "$key=${value.take(10)}...[TRUNCATED ${value.length} BYTES]...${value.takeLast(10)}"
        }

        return output
    }
}

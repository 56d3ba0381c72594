/*
 * Outcome of a print attempt: Success, or Error carrying a PrintErrorCode and a message.
 */
package com.elsano.sidprinter.core.result

sealed interface PrintResult {
    data object Success : PrintResult
    data class Error(val code: PrintErrorCode, val message: String) : PrintResult
}

/*
 * Outcome of a built-in printer job: success, or an error message.
 */
package com.elsano.sidprinter.printing.inner

sealed class InnerPrintResult {
    object Success : InnerPrintResult()
    data class Error(val message: String) : InnerPrintResult()
}

/*
 * Outcome of a network print job: success, or an error message.
 */
package com.elsano.sidprinter.printing.network

sealed class NetworkPrintResult {
    object Success : NetworkPrintResult()
    data class Error(val message: String) : NetworkPrintResult()
}

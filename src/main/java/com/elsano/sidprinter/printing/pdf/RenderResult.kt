/*
 * Outcome of rendering a PDF's pages: success, or an error message.
 */
package com.elsano.sidprinter.printing.pdf

sealed interface RenderResult {
    data object Success : RenderResult
    data class Error(val message: String) : RenderResult
}

/*
 * Closed set of PDF check outcomes: valid, password-protected, or invalid with a reason.
 */
package com.elsano.sidprinter.printing.pdf

sealed interface PdfValidationResult {
    data object Valid : PdfValidationResult
    data object PasswordProtected : PdfValidationResult
    data class Invalid(val reason: String) : PdfValidationResult
}

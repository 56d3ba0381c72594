/*
 * Outcome of a PDF download: the written file, or an error message.
 */
package com.elsano.sidprinter.printing.pdf

import java.io.File

sealed interface DownloadResult {
    data class Success(val file: File) : DownloadResult
    data class Error(val message: String) : DownloadResult
}

/*
 * Checks that a file is a usable PDF in two stages: a cheap byte test that the first four bytes
 * spell %PDF, then an attempt to open it with the platform PdfRenderer and count its pages. Each
 * failure returns early with a Spanish message, so callers get Valid, PasswordProtected or
 * Invalid.
 */
package com.elsano.sidprinter.printing.pdf

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.elsano.sidprinter.core.logging.SanitizedLogger
import java.io.File
import java.io.FileInputStream
import kotlin.text.Charsets

object PdfValidator {

    fun validate(file: File): PdfValidationResult {
        // Files shorter than four bytes cannot hold the signature, so they are rejected before any
        // read.
        if (!file.exists() || file.length() < 4) {
            return PdfValidationResult.Invalid("Archivo vacío o inexistente")
        }

        // Leer los primeros 4 bytes para verificar firma %PDF
        val header = ByteArray(4)
        try {
            FileInputStream(file).use { fis ->
                val read = fis.read(header)
                // A single read may return fewer bytes than asked for, and anything short of four
                // is treated as unreadable rather than retried.
                if (read != 4) {
                    return PdfValidationResult.Invalid("Encabezado de archivo ilegible")
                }
            }
        } catch (e: Exception) {
            return PdfValidationResult.Invalid("Error leyendo encabezado de archivo: ${e.message}")
        }

        val headerStr = String(header, Charsets.US_ASCII)
        if (headerStr != "%PDF") {
            return PdfValidationResult.Invalid("El archivo no contiene un encabezado PDF válido")
        }

        // Intentar abrir con PdfRenderer para comprobar compatibilidad y cifrado
        var parcelFd: ParcelFileDescriptor? = null
        return try {
            parcelFd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            PdfRenderer(parcelFd).use { renderer ->
                if (renderer.pageCount == 0) {
                    PdfValidationResult.Invalid("El documento PDF no contiene páginas")
                } else {
                    PdfValidationResult.Valid
                }
            }
        } catch (e: SecurityException) {
            // A SecurityException from opening maps to PasswordProtected, while any other
            // exception means damaged or unsupported.
            SanitizedLogger.e("PDF protegido", e)
            PdfValidationResult.PasswordProtected
        } catch (e: Exception) {
            SanitizedLogger.e("Error validando PDF con PdfRenderer", e)
            PdfValidationResult.Invalid("El PDF está dañado o no es compatible: ${e.message}")
        } finally {
            // The finally block closes the descriptor even when the renderer constructor throws,
            // and a close failure is ignored so it cannot replace the result already chosen.
            try {
                parcelFd?.close()
            } catch (e: Exception) {
                // ignore
            }
        }
    }
}

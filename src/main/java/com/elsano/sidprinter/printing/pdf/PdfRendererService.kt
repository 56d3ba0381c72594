/*
 * Opens a PDF read-only with Android's PdfRenderer, turns a page-range text into zero-based
 * indices, and renders each chosen page to a white ARGB bitmap scaled to a fixed width. Each
 * bitmap goes to the callback with a one-based page number and is recycled right after, so the
 * callback must finish with it before returning. The renderer and descriptor are closed in finally
 * on every path. OutOfMemoryError and other exceptions become RenderResult.Error with a message.
 */
package com.elsano.sidprinter.printing.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.elsano.sidprinter.core.logging.SanitizedLogger
import java.io.File
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

object PdfRendererService {

    fun renderPdfPages(
        context: Context,
        pdfFile: File,
        targetWidth: Int,
        pageRangeSpec: String = "all",
        onPageRendered: (Int, Bitmap) -> Unit
    ): RenderResult {
        // These are nullable vars so finally can close whatever was opened before a failure.
        var parcelFd: ParcelFileDescriptor? = null
        var renderer: PdfRenderer? = null

        return try {
            parcelFd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
            renderer = PdfRenderer(parcelFd)
            val totalPages = renderer.pageCount

            if (totalPages == 0) {
                return RenderResult.Error("El PDF no contiene páginas")
            }

            val pagesToRender = parsePageRange(pageRangeSpec, totalPages)
            if (pagesToRender.isEmpty()) {
                return RenderResult.Error("El rango de páginas especificado es inválido")
            }

            pagesToRender.forEach { pageIdx ->
                renderer.openPage(pageIdx).use { page ->
                    val originalWidth = page.width
                    val originalHeight = page.height
                    
                    // Scale proportionally to the targetWidth
                    val targetHeight = targetWidth * originalHeight / originalWidth

                    val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
                    // White background default for PDF
                    bitmap.eraseColor(Color.WHITE)

                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                    
                    // The page number is one-based. The bitmap is recycled after this call
                    // returns, so the callback must not keep a reference to it.
                    onPageRendered(pageIdx + 1, bitmap)
                    
                    // Memory conservative: recycle bitmap right after the callback
                    bitmap.recycle()
                }
            }
            RenderResult.Success
        } catch (e: OutOfMemoryError) {
            System.gc() // Try to force garbage collection
            SanitizedLogger.e("Error de memoria (OOM) procesando PDF", e)
            RenderResult.Error("Memoria insuficiente para renderizar el PDF. Reduzca la calidad o ancho.")
        } catch (e: Exception) {
            SanitizedLogger.e("Error renderizando PDF", e)
            RenderResult.Error(e.message ?: "Error desconocido al procesar PDF")
        } finally {
            try {
                renderer?.close()
                parcelFd?.close()
            } catch (e: Exception) { /* ignore */ }
        }
    }

    /**
     * Parses comma-separated one-based pages and ranges such as "1-3,5" into sorted, unique,
     * zero-based indices. "all" or an empty spec means every page.
     */
    private fun parsePageRange(spec: String, totalPages: Int): List<Int> {
        val result = mutableListOf<Int>()
        // Spaces are removed and case is folded, so " ALL " matches all and "1 - 3" parses as
        // "1-3".
        val cleanSpec = spec.replace(" ", "").lowercase(Locale.ROOT)

        if (cleanSpec == "all" || cleanSpec.isEmpty()) {
            return (0 until totalPages).toList()
        }

        try {
            val parts = cleanSpec.split(",")
            for (part in parts) {
                if (part.contains("-")) {
                    val rangeParts = part.split("-")
                    // A missing side of a range defaults to the first or last page: "-3" gives
                    // 0..2 and "4-" gives 3 through the last page. Ends are clamped, so "2-99" on
                    // a 5-page file gives 1..4.
                    val start = (rangeParts[0].toIntOrNull() ?: 1) - 1
                    val end = (rangeParts[1].toIntOrNull() ?: totalPages) - 1
                    
                    val validStart = max(0, min(start, totalPages - 1))
                    val validEnd = max(0, min(end, totalPages - 1))
                    
                    // A reversed range such as "5-2" adds nothing.
                    if (validStart <= validEnd) {
                        for (i in validStart..validEnd) {
                            if (!result.contains(i)) {
                                result.add(i)
                            }
                        }
                    }
                } else {
                    // A part that is not a number counts as page 1, and numbers outside
                    // 1..totalPages are dropped.
                    val page = (part.toIntOrNull() ?: 1) - 1
                    if (page in 0 until totalPages) {
                        if (!result.contains(page)) {
                            result.add(page)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            SanitizedLogger.w("Error parseando rango de páginas: $spec", e)
            // Any exception during parsing falls back to rendering every page.
            return (0 until totalPages).toList() // Fallback to all
        }

        // Sorting makes pages render in ascending order whatever order the spec lists them in.
        return result.sorted()
    }
}

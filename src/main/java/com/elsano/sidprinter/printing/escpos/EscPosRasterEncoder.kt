package com.elsano.sidprinter.printing.escpos

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Codificador de mapas de bits (Bitmaps) a formato raster monocromático (GS v 0) de ESC/POS.
 * Aplica umbralización o difuminado de Floyd-Steinberg (dithering).
 */
object EscPosRasterEncoder {

    /**
     * Convierte un Bitmap a un comando ESC/POS de imagen raster `GS v 0`.
     *
     * @param bitmap Mapa de bits a codificar.
     * @param threshold Umbral de brillo [0-255] para extraer el color negro (usado si el modo no es "floyd-steinberg").
     * @param ditheringMode Modo de difuminado ("threshold", "floyd-steinberg").
     * @return El buffer de bytes en formato raster listo para imprimir.
     */
    @Throws(IOException::class)
    fun encode(
        bitmap: Bitmap,
        threshold: Int,
        ditheringMode: String
    ): ByteArray {
        val width = bitmap.width
        val height = bitmap.height

        // Bytes por fila: el ancho se redondea hacia arriba a múltiplos de 8 píxeles
        val widthBytes = (width + 7) / 8

        // Convertir a matriz de valores de intensidad monocromática para procesar el dithering
        val grayscale = Array(height) { IntArray(width) }
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = bitmap.getPixel(x, y)
                val r = Color.red(pixel)
                val g = Color.green(pixel)
                val b = Color.blue(pixel)
                // Fórmula de luminancia: 0.299 R + 0.587 G + 0.114 B
                val luminance = (r * 0.299 + g * 0.587 + b * 0.114).toInt()
                // La transparencia se mezcla con el blanco del papel
                grayscale[y][x] = 255 - (255 - luminance) * Color.alpha(pixel) / 255
            }
        }

        // Algoritmo de Dithering (si se requiere)
        if (ditheringMode.lowercase() == "floyd-steinberg") {
            applyFloydSteinberg(grayscale, width, height)
        }

        // Buffer de salida con el comando raster GS v 0
        val output = ByteArrayOutputStream()

        // Escribir comando maestro: GS v 0 (0x1D 0x76 0x30) m=0, xL, xH, yL, yH
        val xL = (widthBytes % 256).toByte()
        val xH = (widthBytes / 256).toByte()

        // La imagen se fragmenta en bandas horizontales de hasta 200 líneas
        val chunkHeight = 200
        var currentY = 0

        while (currentY < height) {
            val linesInThisChunk = minOf(chunkHeight, height - currentY)
            val yL = (linesInThisChunk % 256).toByte()
            val yH = (linesInThisChunk / 256).toByte()

            // Encabezado del chunk de imagen raster
            output.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00, xL, xH, yL, yH))

            // Escribir bits de píxeles para esta banda
            for (y in currentY until currentY + linesInThisChunk) {
                val rowBytes = ByteArray(widthBytes)
                for (x in 0 until width) {
                    val intensity = grayscale[y][x]

                    // En ESC/POS, el bit a 1 representa el PUNTO NEGRO (tinta)
                    val isBlack = when (ditheringMode.lowercase()) {
                        "floyd-steinberg" -> intensity < 128 // Si el píxel fue procesado y sigue siendo oscuro (0)
                        else -> intensity < threshold // Umbralización convencional
                    }

                    if (isBlack) {
                        val byteIndex = x / 8
                        val bitIndex = 7 - (x % 8)
                        rowBytes[byteIndex] = (rowBytes[byteIndex].toInt() or (1 shl bitIndex)).toByte()
                    }
                }
                output.write(rowBytes)
            }

            currentY += linesInThisChunk
        }

        return output.toByteArray()
    }

    /**
     * Aplica el algoritmo de Floyd-Steinberg a la matriz de escala de grises.
     */
    private fun applyFloydSteinberg(gray: Array<IntArray>, w: Int, h: Int) {
        for (y in 0 until h) {
            for (x in 0 until w) {
                val oldVal = gray[y][x]
                val newVal = if (oldVal < 128) 0 else 255
                gray[y][x] = newVal

                val err = oldVal - newVal

                // Esparcir el error hacia píxeles vecinos según la matriz de Floyd-Steinberg
                if (x + 1 < w) {
                    gray[y][x + 1] = gray[y][x + 1] + (err * 7 / 16)
                }
                if (y + 1 < h) {
                    if (x - 1 >= 0) {
                        gray[y + 1][x - 1] = gray[y + 1][x - 1] + (err * 3 / 16)
                    }
                    gray[y + 1][x] = gray[y + 1][x] + (err * 5 / 16)
                    if (x + 1 < w) {
                        gray[y + 1][x + 1] = gray[y + 1][x + 1] + (err * 1 / 16)
                    }
                }
            }
        }
    }
}

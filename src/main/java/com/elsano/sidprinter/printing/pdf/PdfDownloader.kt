/*
 * Downloads a URL with OkHttp into a file, enforces a size cap, and reports percentage progress
 * through a callback. The cap is checked twice: once against the declared Content-Length before
 * reading, and again against the bytes actually read. Every failure, including thrown exceptions,
 * becomes a DownloadResult.Error with a message instead of propagating, and success returns the
 * destination file.
 */
package com.elsano.sidprinter.printing.pdf

import com.elsano.sidprinter.core.logging.SanitizedLogger
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

object PdfDownloader {
    fun downloadFile(
        url: String,
        destinationFile: File,
        timeoutSeconds: Int,
        maxSizeMb: Long,
        onProgress: (Int) -> Unit
    ): DownloadResult {
        return try {
            SanitizedLogger.d("Iniciando descarga de PDF: $url")
            // A new client is built on each call so that the connect and read timeouts follow the
            // timeoutSeconds argument.
            val client = OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
                .build()

            val request = Request.Builder().url(url).build()
            // The early returns inside this use block exit downloadFile itself, and use still
            // closes the response on those paths.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return DownloadResult.Error("Código HTTP inesperado: ${response.code}")
                }

                val body = response.body ?: return DownloadResult.Error("Cuerpo de respuesta vacío")
                
                val contentLength = body.contentLength()
                // For example, maxSizeMb 10 gives 10,485,760 bytes. contentLength is -1 when the
                // server does not declare it, so this check passes and only the streaming check
                // applies.
                val maxSizeBytes = maxSizeMb * 1024 * 1024
                if (contentLength > maxSizeBytes) {
                    return DownloadResult.Error("El archivo excede el tamaño máximo permitido (${maxSizeMb}MB)")
                }

                val contentType = response.header("Content-Type") ?: ""
                if (contentType.isNotEmpty() && !contentType.contains("application/pdf", ignoreCase = true)) {
                    // Only warn; the download still proceeds
                    SanitizedLogger.w("Advertencia de Content-Type: $contentType")
                }

                // Stream to disk
                body.byteStream().use { input ->
                    FileOutputStream(destinationFile).use { output ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        var totalBytesRead = 0L

                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            totalBytesRead += bytesRead
                            // The cap is enforced while reading because the declared length can be
                            // absent or differ from the real body.
                            if (totalBytesRead > maxSizeBytes) {
                                return DownloadResult.Error("El archivo descargado excedió el límite de tamaño configurado.")
                            }
                            output.write(buffer, 0, bytesRead)
                            if (contentLength > 0) {
                                // For example, 524,288 of 2,097,152 bytes gives 25. Multiplying
                                // before dividing keeps integer precision, and no progress is
                                // reported when the length is unknown.
                                val progress = (100 * totalBytesRead / contentLength).toInt()
                                onProgress(progress)
                            }
                        }
                        output.flush()
                    }
                }
                DownloadResult.Success(destinationFile)
            }
        } catch (e: Exception) {
            SanitizedLogger.e("Error en descarga de PDF", e)
            DownloadResult.Error(e.message ?: "Error de red desconocido")
        }
    }
}

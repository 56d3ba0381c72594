/*
 * Sends raw ESC/POS bytes to a printer over a plain TCP socket and reports the outcome as a
 * NetworkPrintResult. Connect and write errors are caught, logged and returned as Error.
 */
package com.elsano.sidprinter.printing.network

import com.elsano.sidprinter.core.logging.SanitizedLogger
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NetworkPrinterManager {
    /**
     * Runs on Dispatchers.IO because connect and write block the thread.
     */
    suspend fun printData(ipAddress: String, port: Int, data: ByteArray): NetworkPrintResult = withContext(Dispatchers.IO) {
        if (ipAddress.isEmpty()) {
            return@withContext NetworkPrintResult.Error("La dirección IP de la impresora está vacía.")
        }
        var socket: Socket? = null
        var outputStream: OutputStream? = null
        try {
            SanitizedLogger.d("Conectando a impresora de red $ipAddress:$port...")
            socket = Socket()
            // The 5000 ms limit applies only to connecting. An unreachable host fails with an
            // exception that is caught below.
            socket.connect(InetSocketAddress(ipAddress, port), 5000)
            outputStream = socket.getOutputStream()
            outputStream.write(data)
            outputStream.flush()
            SanitizedLogger.d("Datos ESC/POS enviados con éxito a la impresora de red.")
            NetworkPrintResult.Success
        } catch (e: Exception) {
            SanitizedLogger.e("Error de impresión en red a $ipAddress:$port", e)
            NetworkPrintResult.Error("Fallo de red: ${e.localizedMessage ?: "No se pudo conectar a la impresora."}")
        } finally {
            try { outputStream?.close() } catch (e: Exception) {}
            try { socket?.close() } catch (e: Exception) {}
        }
    }
}

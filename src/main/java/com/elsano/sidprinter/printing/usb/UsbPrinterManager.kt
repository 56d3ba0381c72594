/*
 * Finds attached USB printers and writes raw bytes to one of them. printData looks the device up
 * by name, asks for permission through a broadcast request that is suspended as a coroutine, and
 * then hands off to sendData. sendData finds a bulk OUT endpoint on a printer-class interface,
 * claims that interface and writes the payload in chunks. Failures come back as
 * UsbPrintResult.Error rather than being thrown, and the connection is closed on every path out of
 * sendData.
 */
package com.elsano.sidprinter.printing.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

import com.elsano.sidprinter.core.logging.SanitizedLogger

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

object UsbPrinterManager {

    /**
     * The PendingIntent and the receiver's IntentFilter share this action, so the two must match
     * for the answer to arrive.
     */
    private const val ACTION_USB_PERMISSION = "com.elsano.sidprinter.USB_PERMISSION"

    /**
     * Returns each attached device whose device class, or any of whose interface classes, is the
     * printer class. Each device appears at most once, and the list is empty when nothing matches.
     */
    fun getUsbPrinters(context: Context): List<UsbDevice> {
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val deviceList = manager.deviceList
        val printers = mutableListOf<UsbDevice>()
        
        for (device in deviceList.values) {
            // Check deviceClass first
            if (device.deviceClass == UsbConstants.USB_CLASS_PRINTER) {
                printers.add(device)
                // Skips the interface scan, so a device that already matched is not added a second
                // time.
                continue
            }
            
            // Check interface classes
            for (i in 0 until device.interfaceCount) {
                val usbInterface = device.getInterface(i)
                if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                    printers.add(device)
                    break
                }
            }
        }
        return printers
    }

    /**
     * deviceName must be a key of UsbManager.deviceList, so the device must still be attached.
     * Returns Error if the device is missing or permission is refused; otherwise returns whatever
     * sendData returns.
     */
    suspend fun printData(context: Context, deviceName: String, data: ByteArray): UsbPrintResult {
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val device = manager.deviceList[deviceName]
            ?: return UsbPrintResult.Error("Dispositivo USB '$deviceName' no encontrado.")

        // Solicitar permiso si no se tiene aún
        if (!manager.hasPermission(device)) {
            // Suspends until the user answers the system permission dialog.
            val granted = requestUsbPermission(context, manager, device)
            if (!granted) {
                return UsbPrintResult.Error("Permiso denegado para el dispositivo USB.")
            }
        }

        return sendData(manager, device, data)
    }

    /**
     * The receiver ignores broadcasts for other devices. On a broadcast for this device it
     * unregisters itself and resumes with EXTRA_PERMISSION_GRANTED, which is false if absent.
     * Cancellation also unregisters it, and the try/catch covers the case where onReceive already
     * did.
     */
    private suspend fun requestUsbPermission(
        context: Context,
        manager: UsbManager,
        device: UsbDevice
    ): Boolean = suspendCancellableCoroutine { cont ->

        val permissionReceiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent?) {
                if (intent?.action == ACTION_USB_PERMISSION) {
                    val intentDevice = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    val hasPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    if (intentDevice?.deviceName == device.deviceName) {
                        context.unregisterReceiver(this)
                        // Avoids resuming a continuation that has already been cancelled.
                        if (cont.isActive) cont.resume(hasPermission)
                    }
                }
            }
        }

        // Registrar el receiver como no exportado; el intent llega a través del PendingIntent propio
        context.registerReceiver(
            permissionReceiver, 
            IntentFilter(ACTION_USB_PERMISSION),
            Context.RECEIVER_NOT_EXPORTED
        )
        
        // FLAG_MUTABLE lets the system add the device and grant extras; FLAG_UPDATE_CURRENT reuses
        // the request-code-0 PendingIntent. The intent names this package, as a mutable
        // PendingIntent must, so only this app's receiver gets it.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE

        val permissionIntent = PendingIntent.getBroadcast(
            context, 0, Intent(ACTION_USB_PERMISSION).setPackage(context.packageName), flags
        )
        
        // The receiver is registered before this call, so an immediate answer is not missed.
        manager.requestPermission(device, permissionIntent)

        cont.invokeOnCancellation {
            try {
                context.unregisterReceiver(permissionReceiver)
            } catch (e: Exception) {
                // Ignore if already unregistered
            }
        }
    }

    /**
     * Uses the first printer-class interface that has a bulk OUT endpoint. Any exception is logged
     * and returned as Error.
     */
    private fun sendData(manager: UsbManager, device: UsbDevice, data: ByteArray): UsbPrintResult {
        var connection: UsbDeviceConnection? = null

        return try {
            var printerInterface: UsbInterface? = null
            var outEndpoint: UsbEndpoint? = null

            // Buscar interfaz que sea impresora y tenga un endpoint de salida bulk
            for (i in 0 until device.interfaceCount) {
                val usbInterface = device.getInterface(i)
                if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                    for (j in 0 until usbInterface.endpointCount) {
                        val endpoint = usbInterface.getEndpoint(j)
                        if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK && 
                            endpoint.direction == UsbConstants.USB_DIR_OUT) {
                            printerInterface = usbInterface
                            outEndpoint = endpoint
                            break
                        }
                    }
                }
                // The inner break only leaves the endpoint loop, so this line stops the interface
                // loop.
                if (printerInterface != null) break
            }

            if (printerInterface == null || outEndpoint == null) {
                return UsbPrintResult.Error("No se encontró la interfaz o endpoint de impresión bulk USB.")
            }

            connection = manager.openDevice(device)
                ?: return UsbPrintResult.Error("No se pudo abrir la conexión con el dispositivo USB.")

            // force=true detaches any kernel driver bound to the interface.
            val claimed = connection.claimInterface(printerInterface, true)
            if (!claimed) {
                return UsbPrintResult.Error("No se pudo reclamar la interfaz USB de la impresora.")
            }

            // Timeout in milliseconds for each bulkTransfer call.
            val timeout = 10000
            var bytesSent = 0
            val chunkSize = 4096
            // For example, 10000 bytes go out as 4096, 4096 and then 1808. bytesSent advances only
            // by what the device accepted, so a short transfer continues from that offset.
            while (bytesSent < data.size) {
                val length = kotlin.math.min(chunkSize, data.size - bytesSent)
                val chunk = ByteArray(length)
                System.arraycopy(data, bytesSent, chunk, 0, length)
                
                val transferred = connection.bulkTransfer(outEndpoint, chunk, length, timeout)
                // A negative value means the transfer failed, and the remaining bytes stay unsent.
                if (transferred < 0) {
                    return UsbPrintResult.Error("Fallo en transferencia de datos USB.")
                }
                bytesSent += transferred
            }
            UsbPrintResult.Success
        } catch (e: Exception) {
            SanitizedLogger.e("Error de impresión USB", e)
            // Uses generic text when the exception has no message.
            UsbPrintResult.Error("Error USB: ${e.localizedMessage ?: "Fallo de transferencia"}")
        } finally {
            // Runs after success, early returns and exceptions; connection is still null if
            // openDevice was never reached.
            connection?.close()
        }
    }
}

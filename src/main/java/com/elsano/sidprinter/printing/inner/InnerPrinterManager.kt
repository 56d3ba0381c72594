/*
 * Sends raw printer bytes to the device's built-in printer service by binding to it, and turns the
 * asynchronous bind and print callbacks into one suspending result. Control flows from binding to
 * onServiceConnected, then printerInit, then sendRAWData, and on to a callback that resumes the
 * coroutine and unbinds. Every resume is guarded by isActive, so only the first outcome is
 * delivered.
 */
package com.elsano.sidprinter.printing.inner

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.sunmi.peripheral.printer.ICback
import com.sunmi.peripheral.printer.IWoyouService
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object InnerPrinterManager {
    /**
     * Suspends until a callback or a bind failure resumes the continuation. The caller gets
     * Success only when the service reports onRunResult(true).
     */
    suspend fun printData(context: Context, data: ByteArray): InnerPrintResult = suspendCancellableCoroutine { continuation ->
        val intent = Intent().apply {
            setPackage("com.sunmi.printerservice")
            action = "com.sunmi.printerservice.PrinterService"
        }

        // Written by the bind attempt and read by the cancellation handler, so cancellation
        // unbinds only a connection that actually bound.
        var isBound = false
        // lateinit lets the callbacks declared inside the connection object refer to that same
        // object, so they can unbind themselves.
        lateinit var connection: ServiceConnection

        connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                try {
                    val woyouService = IWoyouService.Stub.asInterface(service)
                    if (woyouService != null) {
                        // Resets the printer before the raw bytes are sent; null passes no
                        // callback for the init step.
                        woyouService.printerInit(null)
                        woyouService.sendRAWData(data, object : ICback.Stub() {
                            override fun onRunResult(isSuccess: Boolean) {
                                if (isSuccess) {
                                    // Checking isActive turns a later callback, or one after
                                    // cancellation, into a no-op instead of a second resume, which
                                    // would throw.
                                    if (continuation.isActive) continuation.resume(InnerPrintResult.Success)
                                } else {
                                    if (continuation.isActive) continuation.resume(InnerPrintResult.Error("Fallo al imprimir en la impresora interna."))
                                }
                                // Unbinds in both branches once the service reports back, so the
                                // binding lasts for one job.
                                unbindSafe(context, connection)
                            }
                            override fun onReturnString(result: String?) {}
                            override fun onRaiseException(code: Int, msg: String?) {
                                if (continuation.isActive) continuation.resume(InnerPrintResult.Error("Excepción impresora: $msg"))
                                unbindSafe(context, connection)
                            }
                        })
                    } else {
                        if (continuation.isActive) continuation.resume(InnerPrintResult.Error("Servicio de impresora integrada no disponible."))
                        unbindSafe(context, connection)
                    }
                } catch (e: Exception) {
                    // Catches failures from the service calls themselves, such as a
                    // RemoteException, and releases the binding as the other paths do.
                    if (continuation.isActive) continuation.resume(InnerPrintResult.Error("Error en impresora interna: ${e.message}"))
                    unbindSafe(context, connection)
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {}
        }

        try {
            // BIND_AUTO_CREATE starts the service if needed. A false return means no connection
            // callback will follow, so the coroutine is resumed here with an error.
            isBound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            if (!isBound && continuation.isActive) {
                continuation.resume(InnerPrintResult.Error("No se pudo conectar a la impresora integrada (Sunmi)."))
            }
        } catch (e: Exception) {
            if (continuation.isActive) continuation.resume(InnerPrintResult.Error("Fallo al enlazar impresora interna: ${e.message}"))
        }

        // If the caller cancels before any callback arrives, the bound connection is still
        // released.
        continuation.invokeOnCancellation {
            if (isBound) unbindSafe(context, connection)
        }
    }

    /**
     * Unbinding a connection that is already unbound throws IllegalArgumentException, so errors
     * are ignored here.
     */
    private fun unbindSafe(context: Context, connection: ServiceConnection) {
        try { context.unbindService(connection) } catch (e: Exception) {}
    }
}

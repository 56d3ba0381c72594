/*
 * Starts app-wide services when the process launches. It first registers the high-importance
 * notification channel. It then keeps LocalPrintServer in step with the stored settings: the
 * server is started on the configured port while the server flag is on, and stopped when it is
 * off; each start also hands on the allowed domains.
 */
package com.elsano.sidprinter

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.elsano.sidprinter.data.local.datastore.PrinterSettingsRepository
import com.elsano.sidprinter.printing.network.LocalPrintServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SidPrinterApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        
        val repository = PrinterSettingsRepository(this)
        CoroutineScope(Dispatchers.IO).launch {
            // The scope is never kept or cancelled, so collection lasts for the life of the
            // process. Every settings value emitted calls start or stop again, so the server
            // follows later changes to the flag.
            repository.settingsFlow.collect { settings ->
                if (settings.ktorServerEnabled) {
                    LocalPrintServer.start(this@SidPrinterApplication, settings.ktorServerPort, settings.allowedDomains)
                } else {
                    LocalPrintServer.stop()
                }
            }
        }
    }

    private fun createNotificationChannel() {
        val name = "LotiPrinter Channel"
        val descriptionText = "Notificaciones de impresión y errores"
        val importance = NotificationManager.IMPORTANCE_HIGH
        // Notifications must post with this channel id to appear under this channel.
        val channel = NotificationChannel("sidprinter_channel", name, importance).apply {
            description = descriptionText
        }
        val notificationManager: NotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }
}

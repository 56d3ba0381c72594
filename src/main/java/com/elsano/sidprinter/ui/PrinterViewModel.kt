/*
 * Connects the UI to printer settings, print history and printing. Settings and job history are
 * exposed as StateFlows built from the settings repository and the job DAO. One-shot outcomes of
 * URI printing go out through a SharedFlow. Every action launches in viewModelScope, so its work
 * is cancelled when the ViewModel is cleared. History actions keep the job table and cached print
 * files in step, and reprints go back through the repository's pending-job processing.
 */
package com.elsano.sidprinter.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elsano.sidprinter.core.result.PrintResult
import com.elsano.sidprinter.data.local.datastore.PrinterSettings
import com.elsano.sidprinter.data.local.datastore.PrinterSettingsRepository
import com.elsano.sidprinter.data.local.room.PrintJobEntity
import com.elsano.sidprinter.data.local.room.PrinterDatabase
import com.elsano.sidprinter.data.repository.PrintRepository
import com.elsano.sidprinter.printing.bluetooth.BluetoothPrinterManager
import com.elsano.sidprinter.printing.escpos.EscPosBuilder
import com.elsano.sidprinter.printing.inner.InnerPrinterManager
import com.elsano.sidprinter.printing.network.NetworkPrinterManager
import com.elsano.sidprinter.printing.usb.UsbPrinterManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PrinterViewModel(application: Application) : AndroidViewModel(application) {

    private val settingsRepo = PrinterSettingsRepository(application)
    private val db = PrinterDatabase.getDatabase(application)
    private val dao = db.printJobDao()
    /**
     * The repository is given the same dao and settingsRepo instances that this class reads and
     * writes directly.
     */
    private val repository = PrintRepository(application, dao, settingsRepo)

    /**
     * Until the settings flow first emits, value holds the default PrinterSettings(). Upstream
     * collection stays alive for 5 seconds after the last subscriber leaves.
     */
    val settingsState: StateFlow<PrinterSettings> = settingsRepo.settingsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), PrinterSettings())

    val historyState: StateFlow<List<PrintJobEntity>> = dao.getAllJobsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * With no replay or buffer, an emit made while nothing collects is dropped, so each result
     * reaches only the collectors active at that moment.
     */
    private val _printResultFlow = MutableSharedFlow<PrintResult>()
    val printResultFlow: SharedFlow<PrintResult> = _printResultFlow

    fun saveSettings(updatedSettings: PrinterSettings) {
        viewModelScope.launch {
            // The transform ignores the stored value and replaces all settings with
            // updatedSettings.
            settingsRepo.updateSettings { updatedSettings }
        }
    }

    fun completeWizard() {
        viewModelScope.launch {
            // Unlike saveSettings, this copies the stored settings and changes only
            // isConfigured.
            settingsRepo.updateSettings { it.copy(isConfigured = true) }
        }
    }

    fun triggerPrintUri(uri: Uri, source: String) {
        viewModelScope.launch {
            // The repository's PrintResult is forwarded unchanged to printResultFlow.
            val result = repository.printFromUri(uri, source)
            _printResultFlow.emit(result)
        }
    }

    fun clearHistory() {
        viewModelScope.launch {
            // Rows are removed first. The cache sweep then deletes only files whose names start
            // with escpos_ or print_, and any failure there is ignored, so history still clears
            // even if file deletion fails.
            dao.clearAll()
            // Clean cached print files
            try {
                val cacheDir = getApplication<Application>().cacheDir
                cacheDir?.listFiles()?.forEach { file ->
                    if (file.name.startsWith("escpos_") || file.name.startsWith("print_")) {
                        file.delete()
                    }
                }
            } catch (e: Exception) { }
        }
    }

    fun deleteJob(job: PrintJobEntity) {
        viewModelScope.launch {
            dao.delete(job)
            // Try to clean file if no one else references it
            job.temporaryFilePath?.let { path ->
                try {
                    // Counting after the delete leaves out this job's own row. The count is
                    // therefore the number of other jobs, such as reprint copies, still pointing
                    // at the file, and the file is removed only when it is zero.
                    val count = dao.getJobCountWithFilePath(path)
                    if (count == 0) {
                        File(path).delete()
                    }
                } catch (e: Exception) { }
            }
        }
    }

    fun printTestReceipt(paperSize: String, encoding: String, cutEnabled: Boolean, feedLines: Int) {
        viewModelScope.launch {
            // Day/month/year with 24-hour time, formatted in the device's default locale.
            val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
            val dateStr = dateFormat.format(Date())
            
            val builder = EscPosBuilder(encoding)
                .initialize()
                .alignCenter()
                .setFontSize(true, true)
                .line("SamplePrinter")
                .setFontSize(false, false)
                .line("Prueba de Impresión")
                .printSeparator(if (paperSize == "80mm") 48 else 32)
                .alignLeft()
                .line("Fecha/Hora: $dateStr")
                .line("Papel: $paperSize")
                .line("Codificación: $encoding")
                .line("Idiomas (Accentos/Ñ):")
                .line("á é í ó ú ñ Ñ ¿ ¡")
                .printSeparator(if (paperSize == "80mm") 48 else 32)
                .alignCenter()
                .line("Código QR de Prueba:")
                .printQrCode("https://printer-demo.example")
                .newLine()
                .line("Gracias por usar SamplePrinter")
                .line("printer-demo.example")
                .newLine()
            
            // Both branches feed feedLines lines, and only the cut branch adds cut(true) after the
            // feed.
            if (cutEnabled) {
                builder.feed(feedLines).cut(true)
            } else {
                builder.feed(feedLines)
            }
            
            val rawBytes = builder.getBytes()
            // This is the current snapshot, which is the default PrinterSettings() if the settings
            // flow has not emitted yet.
            val currentSettings = settingsState.value

            // Any connectionType other than the three named ones is sent to Bluetooth. Each branch
            // except the inner printer skips printing when its address or name is empty. No result
            // from a test print is emitted to printResultFlow.
            when (currentSettings.connectionType) {
                "NETWORK" -> {
                    if (currentSettings.printerIpAddress.isNotEmpty()) {
                        // Network, inner and USB prints run in child coroutines, so this coroutine
                        // does not wait for them, while the Bluetooth call runs inline.
                        viewModelScope.launch {
                            NetworkPrinterManager.printData(
                                currentSettings.printerIpAddress,
                                currentSettings.printerPort,
                                rawBytes
                            )
                        }
                    }
                }
                "INNER_PRINTER" -> {
                    viewModelScope.launch {
                        InnerPrinterManager.printData(getApplication<Application>(), rawBytes)
                    }
                }
                "USB" -> {
                    if (currentSettings.printerUsbName.isNotEmpty()) {
                        viewModelScope.launch {
                            UsbPrinterManager.printData(
                                getApplication<Application>(),
                                currentSettings.printerUsbName,
                                rawBytes
                            )
                        }
                    }
                }
                else -> { // BLUETOOTH
                    if (currentSettings.printerMacAddress.isNotEmpty()) {
                        BluetoothPrinterManager.printData(
                            getApplication<Application>(),
                            currentSettings.printerMacAddress,
                            rawBytes
                        )
                    }
                }
            }
        }
    }

    fun reprintJob(job: PrintJobEntity) {
        viewModelScope.launch {
            // The copy keeps every field not listed here, including temporaryFilePath. The reprint
            // and the original therefore share one file, which deleteJob accounts for by counting
            // references before deleting it.
            val nextJob = job.copy(
                id = 0,
                status = "READY",
                requestHash = java.util.UUID.randomUUID().toString(),
                errorCode = null,
                errorMessageSanitized = null,
                createdAt = System.currentTimeMillis()
            )
            dao.insert(nextJob)
            // Inserting first ensures the new READY row exists when the repository processes
            // pending jobs.
            repository.processPendingJobs()
        }
    }
}

package com.elsano.sidprinter.printing.receiver

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.elsano.sidprinter.MainActivity
import com.elsano.sidprinter.core.logging.SanitizedLogger
import com.elsano.sidprinter.core.result.PrintResult
import com.elsano.sidprinter.data.local.datastore.PrinterSettings
import com.elsano.sidprinter.data.local.datastore.PrinterSettingsRepository
import com.elsano.sidprinter.data.local.room.PrinterDatabase
import com.elsano.sidprinter.data.repository.PrintRepository
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PrintReceiverActivity : Activity() {

    private lateinit var settingsRepo: PrinterSettingsRepository
    private lateinit var printRepository: PrintRepository

    /**
     * The Main dispatcher keeps the toasts and the startActivity and finish calls inside launched
     * coroutines on the UI thread; the file copy switches away explicitly with withContext. The
     * scope is cancelled in onDestroy.
     */
    private val activityScope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        settingsRepo = PrinterSettingsRepository(applicationContext)
        val db = PrinterDatabase.getDatabase(applicationContext)
        val dao = db.printJobDao()
        printRepository = PrintRepository(applicationContext, dao, settingsRepo)

        // Procesa la acción interceptada (Intent de ANDROID)
        handleIntent(intent)
    }

    override fun onDestroy() {
        activityScope.cancel()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) {
            finish()
            return
        }

        // Lanzamos una coroutine asíncrona con los ajustes actuales
        activityScope.launch {
            // first() takes one snapshot of the settings, so each intent is handled with a single
            // consistent set of flags.
            val settings = settingsRepo.settingsFlow.first()

            // Action and type must both match exactly; a PDF sent under another MIME type falls to
            // the final else, and the activity just finishes.
            if (Intent.ACTION_SEND == intent.action && "application/pdf" == intent.type) {
                // Se compartió un PDF local o desde una app externa
                val pdfUri: android.net.Uri? = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    // API 33 added this typed overload; older versions use the deprecated call,
                    // which gives null when the extra is absent.
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)
                }
                if (pdfUri != null) {
                    processSharedPdf(pdfUri, settings)
                } else {
                    showToastAndFinish("No se recibió ningún archivo PDF.")
                }
            } else if (Intent.ACTION_VIEW == intent.action && "application/pdf" == intent.type) {
                // Se abrió un PDF local desde el gestor de archivos
                val pdfUri = intent.data
                if (pdfUri != null) {
                    processSharedPdf(pdfUri, settings)
                } else {
                    showToastAndFinish("No se pudo cargar la dirección del PDF.")
                }
            } else if (Intent.ACTION_VIEW == intent.action && (intent.data?.scheme == "lotiprinter" || intent.data?.scheme == "sidprinter")) {
                // Llega un Deep Link
                val deepLink = intent.data!!
                // A deep link whose url parameter is local goes to MainActivity before autoPrint
                // or requireConfirmation are consulted.
                if (referencesLocalFile(deepLink)) {
                    // Las rutas locales del dispositivo siempre pasan por la confirmación en MainActivity
                    val mainIntent = Intent(this@PrintReceiverActivity, MainActivity::class.java).apply {
                        data = deepLink
                        // NEW_TASK together with CLEAR_TASK starts MainActivity as the root of a
                        // fresh task, replacing whatever that task held.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                    startActivity(mainIntent)
                    finish()
                } else {
                    processDeepLink(deepLink, settings)
                }
            } else {
                // Acción desconocida
                finish()
            }
        }
    }

    private fun referencesLocalFile(uri: android.net.Uri): Boolean {
        val target = uri.getQueryParameter("url")?.trim() ?: return false
        val scheme = android.net.Uri.parse(target).scheme
        return scheme == null || scheme.equals("file", ignoreCase = true)
    }

    private suspend fun processDeepLink(uri: android.net.Uri, settings: PrinterSettings) {
        // Silent printing needs autoPrint on and requireConfirmation off. For example, autoPrint
        // true with requireConfirmation true still sends the link to MainActivity.
        if (!settings.autoPrint || settings.requireConfirmation) {
            // Abrimos MainActivity con la confirmación y los parámetros
            val mainIntent = Intent(this, MainActivity::class.java).apply {
                data = uri
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(mainIntent)
            finish()
            return
        }

        // Imprimir silenciosamente
        showToast("Procesando impresión automática...")
        // Shared PDFs also arrive here through processSharedPdf, so they carry the same "deeplink"
        // source label.
        val result = printRepository.printFromUri(uri, "deeplink")
        handlePrintResult(result, settings)
    }

    private suspend fun processSharedPdf(uri: android.net.Uri, settings: PrinterSettings) {
        // Copiamos el contenido compartido a un archivo temporal en caché para PrintRepository
        val cachedFile = withContext(Dispatchers.IO) {
            try {
                // A random UUID in the name keeps repeated shares from overwriting each other's
                // cached copy.
                val tempFile = File(cacheDir, "shared_print_${UUID.randomUUID()}.pdf")
                contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(tempFile).use { output ->
                        input.copyTo(output)
                    }
                }
                tempFile
            } catch (e: Exception) {
                // Any failure while opening or copying becomes null, which the code below turns
                // into an error toast.
                SanitizedLogger.e("Error copiando archivo compartido", e)
                null
            }
        }

        if (cachedFile == null) {
            showToastAndFinish("Error al acceder al archivo PDF compartido.")
            return
        }

        // Generamos un Uri interno local simulado con URL local para el repositorio
        val printUri = android.net.Uri.Builder()
            .scheme("sidprinter")
            .authority("print")
            .appendQueryParameter("type", "pdf")
            .appendQueryParameter("url", android.net.Uri.fromFile(cachedFile).toString())
            .build()

        processDeepLink(printUri, settings)
    }

    private fun handlePrintResult(result: PrintResult, settings: PrinterSettings) {
        when (result) {
            is PrintResult.Success -> {
                if (settings.notifySuccess) {
                    showToast("¡Impresión enviada con éxito!")
                }
                // finishAndRemoveTask also drops the task from recents, leaving the user in the
                // app that sent the request; finish closes only this activity.
                if (settings.returnToBrowser) {
                    finishAndRemoveTask()
                } else {
                    finish()
                }
            }
            is PrintResult.Error -> {
                if (settings.notifyErrors) {
                    showToast("Error de impresión: ${result.message}")
                }
                // Abrir la MainActivity
                val mainIntent = Intent(this, MainActivity::class.java).apply {
                    // MainActivity is started without data here, so it opens its normal screen
                    // rather than the failed job.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                startActivity(mainIntent)
                finish()
            }
        }
    }

    private fun showToast(message: String) {
        // A LENGTH_LONG toast is shown by the system, so it stays visible after the finish() calls
        // that follow it.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun showToastAndFinish(message: String) {
        showToast(message)
        finish()
    }
}

/*
 * Turns an incoming print link into printer bytes and records each step of the job in the local
 * database. printFromUri hashes the whole link to drop repeats within five seconds, then stores a
 * RECEIVED row. It routes by the type parameter to the raw, PDF or API flow; the API flow fetches
 * a job description and re-enters the raw or PDF flow with a link it builds itself. Successful
 * flows end in sendBytesToPrinter, which repeats the payload per copy and picks the network,
 * inner, USB or Bluetooth transport from settings. Status and errors are written by copying the
 * entity and blocking on the DAO update, and the payload is cached in a file whose path is stored
 * so processPendingJobs can send it again.
 */
package com.elsano.sidprinter.data.repository

import android.content.Context
import android.net.Uri
import android.util.Base64
import com.elsano.sidprinter.core.logging.SanitizedLogger
import com.elsano.sidprinter.core.result.PrintErrorCode
import com.elsano.sidprinter.core.result.PrintResult
import com.elsano.sidprinter.core.security.SecurityValidator
import com.elsano.sidprinter.data.local.datastore.PrinterSettings
import com.elsano.sidprinter.data.local.datastore.PrinterSettingsRepository
import com.elsano.sidprinter.data.local.room.PrintJobDao
import com.elsano.sidprinter.data.local.room.PrintJobEntity
import com.elsano.sidprinter.data.remote.ApiService
import com.elsano.sidprinter.printing.bluetooth.BluetoothPrintResult
import com.elsano.sidprinter.printing.bluetooth.BluetoothPrinterManager
import com.elsano.sidprinter.printing.escpos.EscPosBuilder
import com.elsano.sidprinter.printing.escpos.EscPosRasterEncoder
import com.elsano.sidprinter.printing.inner.InnerPrintResult
import com.elsano.sidprinter.printing.inner.InnerPrinterManager
import com.elsano.sidprinter.printing.network.NetworkPrinterManager
import com.elsano.sidprinter.printing.pdf.DownloadResult
import com.elsano.sidprinter.printing.pdf.PdfDownloader
import com.elsano.sidprinter.printing.pdf.PdfRendererService
import com.elsano.sidprinter.printing.pdf.PdfValidationResult
import com.elsano.sidprinter.printing.pdf.PdfValidator
import com.elsano.sidprinter.printing.pdf.RenderResult
import com.elsano.sidprinter.printing.usb.UsbPrintResult
import com.elsano.sidprinter.printing.usb.UsbPrinterManager
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Holds no mutable state of its own: the DAO row is the record shared between the flows, and
 * settings are read at the start of each entry call and passed down.
 */
class PrintRepository(
    private val context: Context,
    private val printJobDao: PrintJobDao,
    private val settingsRepo: PrinterSettingsRepository
) {
    /**
     * Decoder for the API response; unknown keys are ignored so extra fields in the JSON do not
     * fail the Retrofit conversion.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private companion object {
        // Tope de copias por trabajo: cada copia repite el contenido en memoria
        const val MAX_COPIES = 10
    }

    /**
     * Runs on the IO dispatcher and reports bad input as a PrintResult rather than throwing. A job
     * row is written only after the duplicate and type checks pass, so those two rejections leave
     * no record.
     */
    suspend fun printFromUri(uri: Uri, source: String): PrintResult = withContext(Dispatchers.IO) {
        val uriString = uri.toString()
        // The hash covers the full link, query included, so the same link sent twice matches,
        // while a change in any parameter, such as copies, gives a new hash.
        val requestHash = md5(uriString)

        // Deduplicación
        val lastJob = printJobDao.getJobByHash(requestHash)
        if (lastJob != null) {
            val timeDiff = System.currentTimeMillis() - lastJob.createdAt
            // Example: a job for the same hash created 3000 ms ago is rejected; one created 6000
            // ms ago lets the request through and a second row is inserted.
            if (timeDiff < 5000L) {
                return@withContext PrintResult.Error(PrintErrorCode.DUPLICATE_REQUEST, PrintErrorCode.DUPLICATE_REQUEST.spanishMessage)
            }
        }

        // A missing type and an empty type are both rejected before anything is stored.
        val type = uri.getQueryParameter("type") ?: ""
        if (type.isEmpty()) {
            return@withContext PrintResult.Error(PrintErrorCode.MISSING_PARAMETER, "Falta el parámetro 'type' en el enlace de impresión.")
        }

        // first() takes the current settings snapshot, and that snapshot is used for the whole
        // job.
        val settings = settingsRepo.settingsFlow.first()
        val id = uri.getQueryParameter("id")
        
        // Guardar en BD
        val job = PrintJobEntity(
            externalId = id,
            requestHash = requestHash,
            type = type,
            source = source,
            createdAt = System.currentTimeMillis(),
            status = "RECEIVED",
            copies = uri.getQueryParameter("copies")?.toIntOrNull() ?: settings.copies,
            returnUri = uri.getQueryParameter("return_uri")
        )
        // copies is the query value when it parses as an integer, otherwise the settings default.
        // It is clamped only later in sendBytesToPrinter: copies=abc stores settings.copies, and
        // copies=25 is stored as 25 but sent as 10.
        val jobId = printJobDao.insert(job)
        // Reads the row back so the flows work with the generated id; the !! requires the inserted
        // row to be readable at once.
        val activeJob = printJobDao.getJobById(jobId)!!

        // Type matching ignores case, so PDF and pdf take the same flow; raw and escpos share one
        // flow.
        return@withContext when (type.lowercase()) {
            "raw", "escpos" -> processRawFlow(activeJob, uri, settings)
            "pdf" -> processPdfFlow(activeJob, uri, settings)
            "job" -> processJobApiFlow(activeJob, uri, settings)
            else -> {
                // An unknown type still leaves a FAILED row, because the row was inserted before
                // the switch.
                val err = PrintResult.Error(PrintErrorCode.INVALID_TYPE, "Tipo de impresión desconocido: $type")
                updateJobError(activeJob, err)
                return@withContext err
            }
        }
    }

    /**
     * Resends jobs whose cached payload file is still on disk, using one settings read for the
     * whole batch. Jobs without a stored path are skipped and keep their status; a path whose file
     * is gone marks the job FAILED.
     */
    suspend fun processPendingJobs() {
        withContext(Dispatchers.IO) {
            val pending = printJobDao.getPendingJobs()
            val settings = settingsRepo.settingsFlow.first()
            for (job in pending) {
                // Each job has its own try, so an exception while reading or sending one job does
                // not stop the rest of the queue.
                try {
                    if (job.temporaryFilePath != null) {
                        val file = File(job.temporaryFilePath)
                        if (file.exists()) {
                            // The file holds a single-copy payload, so sendBytesToPrinter repeats
                            // it by the job's copies count, as on the first attempt.
                            val bytes = file.readBytes()
                            sendBytesToPrinter(job, bytes, settings)
                        } else {
                            updateJobError(job, PrintResult.Error(PrintErrorCode.EMPTY_RAW_DATA, "Archivo temporal no encontrado."))
                        }
                    }
                } catch (e: Exception) {
                    updateJobError(job, PrintResult.Error(PrintErrorCode.PROCESSING_FAILED, e.message ?: "Fallo al procesar cola"))
                }
            }
        }
    }

    /**
     * Decodes the data parameter and sends it as is; unlike the PDF flow, no initialize, feed or
     * cut commands are added.
     */
    private suspend fun processRawFlow(job: PrintJobEntity, uri: Uri, settings: PrinterSettings): PrintResult {
        updateJobStatus(job, "PROCESSING")
        // Encoding defaults to base64 when absent; any other value is rejected below with the
        // INVALID_BASE64 code.
        val encoding = uri.getQueryParameter("encoding") ?: "base64"
        val data = uri.getQueryParameter("data") ?: ""
        if (data.isEmpty()) {
            val res = PrintResult.Error(PrintErrorCode.EMPTY_RAW_DATA, PrintErrorCode.EMPTY_RAW_DATA.spanishMessage)
            updateJobError(job, res)
            return res
        }

        var decodedBytes: ByteArray
        when (encoding.lowercase()) {
            "base64" -> {
                decodedBytes = try {
                    // Android's Base64.decode throws IllegalArgumentException on malformed input,
                    // which the catch turns into INVALID_BASE64.
                    Base64.decode(data, Base64.DEFAULT)
                } catch (e: Exception) {
                    val res = PrintResult.Error(PrintErrorCode.INVALID_BASE64, PrintErrorCode.INVALID_BASE64.spanishMessage)
                    updateJobError(job, res)
                    return res
                }
            }
            else -> {
                val res = PrintResult.Error(PrintErrorCode.INVALID_BASE64, "Solo se soporta codificación base64.")
                updateJobError(job, res)
                return res
            }
        }

        // Guardar como caché temporal para poder reintentar
        val tempFile = File(context.cacheDir, "escpos_${java.util.UUID.randomUUID()}.bin")
        // A random UUID name keeps jobs from sharing a file. If writing the file or updating the
        // row fails, the job is still printed, but without a stored path, so processPendingJobs
        // cannot resend it.
        val sendJob = try {
            tempFile.writeBytes(decodedBytes)
            val updatedJob = job.copy(temporaryFilePath = tempFile.absolutePath)
            printJobDao.update(updatedJob)
            updatedJob
        } catch (e: Exception) {
            SanitizedLogger.e("Error saving ESCPOS cache file", e)
            job
        }
        // The decoded bytes in memory are sent, not the file contents read back.
        return sendBytesToPrinter(sendJob, decodedBytes, settings)
    }

    /**
     * Steps run in this order: URL check, fetch into a temporary PDF, validation, rendering to
     * raster, ESC/POS framing, caching and sending. Status moves through DOWNLOADING, VALIDATING
     * and PROCESSING, then SENDING inside sendBytesToPrinter.
     */
    private suspend fun processPdfFlow(job: PrintJobEntity, uri: Uri, settings: PrinterSettings): PrintResult {
        val pdfUrl = uri.getQueryParameter("url") ?: ""
        if (pdfUrl.isEmpty()) {
            val res = PrintResult.Error(PrintErrorCode.MISSING_PARAMETER, "Falta el parámetro 'url' para la descarga del PDF.")
            updateJobError(job, res)
            return res
        }

        // The HTTPS and domain rules are applied to the url value as given, before it is known
        // whether it names a local file.
        val domainValidation = SecurityValidator.validateUrl(pdfUrl, settings.requireHttps, settings.allowedDomains)
        if (domainValidation is com.elsano.sidprinter.core.security.SecurityResult.Error) {
            val res = PrintResult.Error(PrintErrorCode.DOMAIN_NOT_ALLOWED, domainValidation.message)
            updateJobError(job, res)
            return res
        }

        // Descarga
        updateJobStatus(job, "DOWNLOADING")
        val tempFile = File(context.cacheDir, "print_${java.util.UUID.randomUUID()}.pdf")
        // Un PDF local (file:// o ruta del dispositivo, como llegan los compartidos) se lee en lugar de descargarse
        val localPath = Uri.parse(pdfUrl.trim()).takeIf { it.scheme == null || it.scheme.equals("file", true) }?.path
        val downloadRes = if (localPath != null) {
            runCatching { DownloadResult.Success(File(localPath).copyTo(tempFile, overwrite = true)) }
                .getOrElse { DownloadResult.Error("No se pudo leer el PDF local: ${it.message}") }
        } else PdfDownloader.downloadFile(
            url = pdfUrl,
            destinationFile = tempFile,
            timeoutSeconds = settings.downloadTimeoutSeconds,
            maxSizeMb = settings.maxPdfSizeMb.toLong(),
            onProgress = { }
        )

        if (downloadRes is DownloadResult.Error) {
            val res = PrintResult.Error(PrintErrorCode.DOWNLOAD_FAILED, downloadRes.message)
            updateJobError(job, res)
            return res
        }
        
        // From here the row carries the cached PDF path; it is replaced by the ESC/POS file path
        // once the payload is built.
        val fileJob = job.copy(temporaryFilePath = tempFile.absolutePath)
        printJobDao.update(fileJob)

        // Validar
        updateJobStatus(fileJob, "VALIDATING")
        // Only Invalid and PasswordProtected stop the flow, and both delete the cached PDF; any
        // other result goes on to rendering.
        val validationRes = PdfValidator.validate(tempFile)
        when (validationRes) {
            is PdfValidationResult.Invalid -> {
                tempFile.delete()
                val res = PrintResult.Error(PrintErrorCode.INVALID_PDF, validationRes.reason)
                updateJobError(job, res)
                return res
            }
            is PdfValidationResult.PasswordProtected -> {
                tempFile.delete()
                val res = PrintResult.Error(PrintErrorCode.PDF_PASSWORD_PROTECTED, PrintErrorCode.PDF_PASSWORD_PROTECTED.spanishMessage)
                updateJobError(job, res)
                return res
            }
            else -> {}
        }

        // Renderizar a ESC/POS Raster
        updateJobStatus(fileJob, "PROCESSING")
        val rasterBytesBuffer = java.io.ByteArrayOutputStream()
        
        // Page selection comes only from the incoming link; links built by processJobApiFlow carry
        // no pages value, so they render all.
        val pageRange = uri.getQueryParameter("pages") ?: "all"
        
        // The callback runs once per rendered page, with the page rendered at the printable width
        // from settings. Each bitmap becomes raster bytes using the threshold and dithering
        // settings and is appended in the order the renderer delivers pages.
        val renderRes = PdfRendererService.renderPdfPages(
            context = context,
            pdfFile = tempFile,
            targetWidth = settings.printableWidthPx,
            pageRangeSpec = pageRange
        ) { _, bitmap ->
            val rasterData = EscPosRasterEncoder.encode(bitmap, settings.threshold, settings.ditheringMode)
            rasterBytesBuffer.write(rasterData)
        }

        // The PDF is removed whether rendering succeeded or not; a later retry uses the ESC/POS
        // file written below, not the PDF.
        tempFile.delete()

        when (renderRes) {
            is RenderResult.Error -> {
                val res = PrintResult.Error(PrintErrorCode.PDF_RENDER_FAILED, renderRes.message)
                updateJobError(job, res)
                return res
            }
            else -> {}
        }

        val rasterBytes = rasterBytesBuffer.toByteArray()
        // An empty buffer means no page produced raster data, and it is reported as a failure
        // instead of sending an empty job.
        if (rasterBytes.isEmpty()) {
            val res = PrintResult.Error(PrintErrorCode.PROCESSING_FAILED, "El PDF procesado no generó datos de impresión.")
            updateJobError(job, res)
            return res
        }

        // The raster is preceded by an initialize command and followed by feed lines from
        // settings.
        val builder = EscPosBuilder(settings.textEncoding)
            .initialize()
            .rawBytes(rasterBytes)
        
        // The cut is appended only when cutEnabled, and cut receives true only when cutMode is
        // exactly total.
        if (settings.cutEnabled) {
            builder.feed(settings.feedLines)
                .cut(settings.cutMode == "total")
        } else {
            builder.feed(settings.feedLines)
        }
        
        val finalBytes = builder.getBytes()

        // Same caching as the raw flow. If the write or update fails, the job passed on is the one
        // received by this method, without a stored path.
        val escPosFile = File(context.cacheDir, "escpos_${java.util.UUID.randomUUID()}.bin")
        val sendJob = try {
            escPosFile.writeBytes(finalBytes)
            val updatedJob = fileJob.copy(temporaryFilePath = escPosFile.absolutePath)
            printJobDao.update(updatedJob)
            updatedJob
        } catch (e: Exception) {
            SanitizedLogger.e("Error saving ESCPOS cache file for PDF", e)
            job
        }
        return sendBytesToPrinter(sendJob, finalBytes, settings)
    }

    /**
     * Fetches a job description from the configured API using the id and token in the link. The
     * returned data or PDF url is handed to the raw or PDF flow with the same job row, so copies
     * and settings carry over.
     */
    private suspend fun processJobApiFlow(job: PrintJobEntity, uri: Uri, settings: PrinterSettings): PrintResult {
        val id = uri.getQueryParameter("id") ?: ""
        val token = uri.getQueryParameter("token") ?: ""
        if (id.isEmpty() || token.isEmpty()) {
            val res = PrintResult.Error(PrintErrorCode.MISSING_PARAMETER, "Faltan parámetros 'id' o 'token' para consultar la API.")
            updateJobError(job, res)
            return res
        }

        val baseUrl = settings.apiBaseUrl.ifEmpty { "https://localhost" }
        val domainValidation = SecurityValidator.validateUrl(baseUrl, settings.requireHttps, settings.allowedDomains)
        if (domainValidation is com.elsano.sidprinter.core.security.SecurityResult.Error) {
            val res = PrintResult.Error(PrintErrorCode.INSECURE_URL, domainValidation.message)
            updateJobError(job, res)
            return res
        }

        val printUrl = "${if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"}$id"
        
        updateJobStatus(job, "DOWNLOADING")
        try {
            // A new client and Retrofit instance are built on every call. Retrofit rejects a base
            // URL without a trailing slash, which is why the slash is added here too.
            val client = OkHttpClient.Builder().build()
            val mediaType = "application/json".toMediaType()
            val retrofit = Retrofit.Builder()
                .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
                .client(client)
                .addConverterFactory(json.asConverterFactory(mediaType))
                .build()

            val apiService = retrofit.create(ApiService::class.java)
            // The token is sent only in the Authorization header, as a Bearer value.
            val authHeader = "Bearer $token"
            
            val response = apiService.getPrintJob(printUrl, authHeader)
            // success false counts as a download failure, whatever type the body reports.
            if (!response.success) {
                val res = PrintResult.Error(PrintErrorCode.DOWNLOAD_FAILED, "La API retornó error en la solicitud de impresión.")
                updateJobError(job, res)
                return res
            }

            if (response.type == "raw") {
                val apiUri = Uri.Builder()
                    .scheme("sidprinter")
                    .authority("print")
                    .appendQueryParameter("type", "raw")
                    .appendQueryParameter("encoding", response.encoding ?: "base64")
                    .appendQueryParameter("data", response.data ?: "")
                    .build()
                return processRawFlow(job, apiUri, settings)
            } else if (response.type == "pdf") {
                val apiUri = Uri.Builder()
                    .scheme("sidprinter")
                    .authority("print")
                    .appendQueryParameter("type", "pdf")
                    .appendQueryParameter("url", response.url ?: "")
                    .build()
                return processPdfFlow(job, apiUri, settings)
            } else {
                val res = PrintResult.Error(PrintErrorCode.INVALID_TYPE, "Tipo de respuesta API no soportada: ${response.type}")
                updateJobError(job, res)
                return res
            }

        } catch (e: Exception) {
            SanitizedLogger.e("Error en llamada API de impresión", e)
            // This catch also covers exceptions thrown inside the raw or PDF flow called above,
            // and reports them as DOWNLOAD_FAILED with the exception message.
            val res = PrintResult.Error(PrintErrorCode.DOWNLOAD_FAILED, "Fallo al consultar la API: ${e.message}")
            updateJobError(job, res)
            return res
        }
    }

    /**
     * Not a suspend function: transports and database writes are bridged with runBlocking, which
     * holds the calling IO thread until each call finishes. NETWORK, INNER_PRINTER and USB each
     * return from their own branch; any other connectionType, including an empty one, falls
     * through to Bluetooth.
     */
    private fun sendBytesToPrinter(job: PrintJobEntity, data: ByteArray, settings: PrinterSettings): PrintResult {
        updateJobStatus(job, "SENDING")
        
        // Copies are clamped to 1 through MAX_COPIES, so 0 or a negative value becomes 1 and 25
        // becomes 10. A 300-byte payload with 3 copies becomes one 900-byte array handed to the
        // transport.
        val copiesCount = job.copies.coerceIn(1, MAX_COPIES)
        val multiCopyBuffer = java.io.ByteArrayOutputStream()
        
        for (i in 0 until copiesCount) {
            multiCopyBuffer.write(data)
        }
        
        val finalPayload = multiCopyBuffer.toByteArray()
        
        when (settings.connectionType) {
            "NETWORK" -> {
                // Network and USB check their required setting before connecting; the inner
                // printer needs no address.
                if (settings.printerIpAddress.isEmpty()) {
                    val err = PrintResult.Error(PrintErrorCode.CONFIGURATION_REQUIRED, "Configure la dirección IP de su impresora de red en los ajustes.")
                    updateJobError(job, err)
                    return err
                }
                
                val netResult = runBlocking {
                    NetworkPrinterManager.printData(settings.printerIpAddress, settings.printerPort, finalPayload)
                }
                return when (netResult) {
                    is com.elsano.sidprinter.printing.network.NetworkPrintResult.Success -> {
                        // A successful send records SENT with finishedAt; the cached payload file
                        // stays in the cache directory.
                        val updated = job.copy(finishedAt = System.currentTimeMillis(), status = "SENT")
                        runBlockingUpdate(updated)
                        PrintResult.Success
                    }
                    is com.elsano.sidprinter.printing.network.NetworkPrintResult.Error -> {
                        // Send failures on every transport map to RAWBT_SEND_FAILED; only a
                        // missing Bluetooth adapter maps to RAWBT_NOT_INSTALLED.
                        val err = PrintResult.Error(PrintErrorCode.RAWBT_SEND_FAILED, netResult.message)
                        updateJobError(job, err)
                        err
                    }
                }
            }
            "INNER_PRINTER" -> {
                val innerResult = runBlocking {
                    InnerPrinterManager.printData(context, finalPayload)
                }
                return when (innerResult) {
                    is InnerPrintResult.Success -> {
                        val updated = job.copy(finishedAt = System.currentTimeMillis(), status = "SENT")
                        runBlockingUpdate(updated)
                        PrintResult.Success
                    }
                    is InnerPrintResult.Error -> {
                        val err = PrintResult.Error(PrintErrorCode.RAWBT_SEND_FAILED, innerResult.message)
                        updateJobError(job, err)
                        err
                    }
                }
            }
            "USB" -> {
                if (settings.printerUsbName.isEmpty()) {
                    val err = PrintResult.Error(PrintErrorCode.CONFIGURATION_REQUIRED, "Configure su impresora USB OTG en los ajustes.")
                    updateJobError(job, err)
                    return err
                }
                
                val usbResult = runBlocking {
                    UsbPrinterManager.printData(context, settings.printerUsbName, finalPayload)
                }
                return when (usbResult) {
                    is UsbPrintResult.Success -> {
                        val updated = job.copy(finishedAt = System.currentTimeMillis(), status = "SENT")
                        runBlockingUpdate(updated)
                        PrintResult.Success
                    }
                    is UsbPrintResult.Error -> {
                        val err = PrintResult.Error(PrintErrorCode.RAWBT_SEND_FAILED, usbResult.message)
                        updateJobError(job, err)
                        err
                    }
                }
            }
        }
        
        if (settings.printerMacAddress.isEmpty()) {
            val err = PrintResult.Error(PrintErrorCode.CONFIGURATION_REQUIRED, "Configure la dirección MAC de su impresora Bluetooth en los ajustes.")
            updateJobError(job, err)
            return err
        }
        
        // The Bluetooth manager is called directly, without runBlocking, and each of its result
        // cases maps to a PrintResult below.
        val btResult = BluetoothPrinterManager.printData(context, settings.printerMacAddress, finalPayload)
        return when (btResult) {
            is BluetoothPrintResult.Success -> {
                val updated = job.copy(finishedAt = System.currentTimeMillis(), status = "SENT")
                runBlockingUpdate(updated)
                PrintResult.Success
            }
            is BluetoothPrintResult.NoAdapter -> {
                val err = PrintResult.Error(PrintErrorCode.RAWBT_NOT_INSTALLED, "El dispositivo no soporta conexión Bluetooth.")
                updateJobError(job, err)
                err
            }
            is BluetoothPrintResult.BluetoothDisabled -> {
                val err = PrintResult.Error(PrintErrorCode.RAWBT_SEND_FAILED, "El Bluetooth del dispositivo está desactivado.")
                updateJobError(job, err)
                err
            }
            is BluetoothPrintResult.ConnectionError -> {
                val err = PrintResult.Error(PrintErrorCode.RAWBT_SEND_FAILED, btResult.message)
                updateJobError(job, err)
                err
            }
        }
    }

    /**
     * Builds the written entity from the one passed in, changing only status; every other field is
     * written as that copy holds it.
     */
    private fun updateJobStatus(job: PrintJobEntity, status: String) {
        val updated = job.copy(status = status)
        runBlockingUpdate(updated)
    }

    /**
     * Marks the job FAILED with the error code name, the message passed through
     * SanitizedLogger.sanitize, and finishedAt set to now.
     */
    private fun updateJobError(job: PrintJobEntity, error: PrintResult.Error) {
        val updated = job.copy(
            status = "FAILED",
            errorCode = error.code.name,
            errorMessageSanitized = SanitizedLogger.sanitize(error.message),
            finishedAt = System.currentTimeMillis()
        )
        runBlockingUpdate(updated)
    }

    /**
     * Blocks the current thread until the DAO update completes, so non-suspend helpers write each
     * status before the next step runs.
     */
    private fun runBlockingUpdate(job: PrintJobEntity) {
        runBlocking { printJobDao.update(job) }
    }

    /**
     * Lower-case hex of the MD5 digest of the string's UTF-8 bytes; each byte prints as two
     * digits, giving 32 characters. In this class it serves only as the matching key for duplicate
     * detection.
     */
    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        return md.digest(input.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * Inserts footer just before a two-byte marker near the end of data, or appends it when none
     * is found. An empty data returns the footer alone, and an empty footer returns data
     * unchanged.
     */
    private fun insertFooterBeforeCut(data: ByteArray, footer: ByteArray): ByteArray {
        if (data.isEmpty()) return footer
        if (footer.isEmpty()) return data

        // Only the last 15 bytes are scanned: for 40 bytes of data the first loop checks indices
        // 38 down to 25. With fewer than 15 bytes the window starts at 0, and data[i + 1] stays in
        // range because i starts at size - 2 or lower.
        var searchStart = maxOf(0, data.size - 15)
        for (i in data.size - 2 downTo searchStart) {
            // The scan runs backwards, so when both 1B 69 and 1B 6D occur in the window, the one
            // later in data gets the footer before it.
            if (data[i] == 0x1B.toByte() && data[i + 1] == 0x69.toByte()) {
                return data.sliceArray(0 until i) + footer + data.sliceArray(i until data.size)
            }
            if (data[i] == 0x1B.toByte() && data[i + 1] == 0x6D.toByte()) {
                return data.sliceArray(0 until i) + footer + data.sliceArray(i until data.size)
            }
        }
        // 1D 56 is searched only when neither earlier pair occurs in the window, even if 1D 56
        // lies later in data; this loop starts one byte earlier.
        for (i in data.size - 3 downTo searchStart) {
            if (data[i] == 0x1D.toByte() && data[i + 1] == 0x56.toByte()) {
                return data.sliceArray(0 until i) + footer + data.sliceArray(i until data.size)
            }
        }
        return data + footer
    }
}

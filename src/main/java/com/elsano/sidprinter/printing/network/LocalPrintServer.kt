/*
 * Runs a loopback-only HTTP server that lets pages from allowed web origins check its status and
 * submit Base64 print data, which it writes to a cache file and queues as a print job. start
 * launches a coroutine on the IO dispatcher that builds the CIO engine and then stays in it until
 * the engine stops. The engine and that coroutine's job are held in the object's fields, which
 * stop shuts down and clears so a later start can launch again. Each POST builds its own database
 * handle, repository and job entity, then hands insertion and processing to a separate coroutine
 * before replying.
 */
package com.elsano.sidprinter.printing.network

import android.content.Context
import android.net.Uri

import com.elsano.sidprinter.core.logging.SanitizedLogger
import com.elsano.sidprinter.core.security.SecurityResult
import com.elsano.sidprinter.core.security.SecurityValidator
import com.elsano.sidprinter.data.local.datastore.PrinterSettingsRepository
import com.elsano.sidprinter.data.local.room.PrintJobEntity
import com.elsano.sidprinter.data.local.room.PrinterDatabase
import com.elsano.sidprinter.data.repository.PrintRepository

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object LocalPrintServer {
    /**
     * Assigned inside the launched coroutine rather than by start itself, and set back to null by
     * stop.
     */
    private var embeddedServer: ApplicationEngine? = null
    /**
     * Stays active while the engine runs, because start(wait = true) keeps the coroutine inside
     * the engine; start checks it to tell whether a server is already running.
     */
    private var serverJob: Job? = null

    // Dominios cuyas páginas pueden llamar al servidor desde el navegador; cada start los renueva
    @Volatile
    private var allowedDomains: Set<String> = emptySet()

    fun start(context: Context, port: Int, allowedDomains: Set<String>) {
        this.allowedDomains = allowedDomains
        // A second start while the server is running returns here without binding the port again;
        // the domain set has already been assigned on the line above.
        if (serverJob != null && serverJob!!.isActive) {
            SanitizedLogger.d("Servidor de impresión local ya se encuentra ejecutando.")
            return
        }

        serverJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                // Solo escucha en este dispositivo, no en la red
                embeddedServer = embeddedServer(CIO, port = port, host = "127.0.0.1", module = {
                    install(ContentNegotiation) {
                        // isLenient and ignoreUnknownKeys let bodies with loosely formatted values
                        // or extra fields still decode into PrintRequest.
                        json(Json {
                            prettyPrint = true
                            isLenient = true
                            ignoreUnknownKeys = true
                        })
                    }
                    install(CORS) {
                        // An origin is accepted only if the domain set is non-empty, the origin
                        // parses to a host, and SecurityValidator returns Valid. An empty set
                        // therefore rejects every cross-origin call.
                        allowOrigins { origin ->
                            allowedDomains.isNotEmpty() && Uri.parse(origin).host != null &&
                                SecurityValidator.validateUrl(origin, false, allowedDomains) == SecurityResult.Valid
                        }
                        allowHeader(io.ktor.http.HttpHeaders.ContentType)
                        allowMethod(io.ktor.http.HttpMethod.Post)
                        allowMethod(io.ktor.http.HttpMethod.Get)
                        allowMethod(io.ktor.http.HttpMethod.Options)
                    }
                    routing {
                        get("/status") {
                            call.respond(ServerStatus("running", "LotiPrinter", "1.0.0"))
                        }
                        post("/print") {
                            try {
                                val request = call.receive<PrintRequest>()
                                // An empty data field gets a 400 before anything is written to
                                // disk or queued.
                                if (request.data.isEmpty()) {
                                    call.response.status(HttpStatusCode.BadRequest)
                                    call.respond("Falta el parámetro 'data' en base64.")
                                    return@post
                                }
                                // Generate job
                                val decodedPayload = android.util.Base64.decode(request.data, android.util.Base64.DEFAULT)
                                // A random UUID in the file name keeps concurrent requests from
                                // overwriting each other's payload.
                                val printJobTempFile = java.io.File(context.cacheDir, "print_http_${java.util.UUID.randomUUID()}.bin")
                                printJobTempFile.writeBytes(decodedPayload)

                                val database = PrinterDatabase.getDatabase(context)
                                val repository = PrintRepository(
                                    context = context,
                                    printJobDao = database.printJobDao(),
                                    settingsRepo = PrinterSettingsRepository(context)
                                )

                                // Both ids are fresh random UUIDs, so two identical payloads
                                // become two separate jobs. The READY status marks the job as
                                // waiting for processPendingJobs.
                                val entity = PrintJobEntity(
                                    externalId = UUID.randomUUID().toString(),
                                    requestHash = UUID.randomUUID().toString(),
                                    type = "raw",
                                    source = "local_http",
                                    createdAt = System.currentTimeMillis(),
                                    temporaryFilePath = printJobTempFile.absolutePath,
                                    status = "READY",
                                    copies = request.copies
                                )

                                // The insert runs before processPendingJobs so the new job is
                                // among the pending ones. Running both in their own coroutine lets
                                // the 200 go out without waiting for them, so a success reply
                                // means the job was queued, not that it was printed.
                                CoroutineScope(Dispatchers.IO).launch {
                                    database.printJobDao().insert(entity)
                                    repository.processPendingJobs()
                                }
                                call.response.status(HttpStatusCode.OK)
                                call.respond(JsonObject(mapOf("success" to JsonPrimitive(true), "message" to JsonPrimitive("Trabajo enviado a la cola de impresión."))))
                            } catch (e: Exception) {
                                logRequestError(e)
                                call.response.status(HttpStatusCode.InternalServerError)
                                // The caller receives the exception's message, or a fixed fallback
                                // text when the message is null.
                                call.respond(mapOf("error" to (e.message ?: "Error desconocido")))
                            }
                        }
                    }
                })
                
                SanitizedLogger.d("Iniciando servidor de impresión local en puerto $port...")
                embeddedServer?.start(wait = true)
            } catch (e: Exception) {
                SanitizedLogger.e("Error en el servidor local de impresión Ktor", e)
            }
        }
    }

    fun stop() {
        // Gives in-flight requests up to 1000 ms of grace and forces shutdown after 2000 ms, which
        // also lets the start(wait = true) call in the coroutine return.
        embeddedServer?.stop(1000, 2000)
        serverJob?.cancel()
        // Clearing both fields lets the next start launch a new server. When nothing is running,
        // the ?. calls above do nothing and only the log line runs.
        serverJob = null
        embeddedServer = null
        SanitizedLogger.d("Servidor de impresión local detenido.")
    }

    private fun logRequestError(e: Exception) {
        // Request failures are logged through SanitizedLogger, the same logger used for
        // engine-level errors.
        SanitizedLogger.e("Error procesando solicitud HTTP local", e)
    }
}

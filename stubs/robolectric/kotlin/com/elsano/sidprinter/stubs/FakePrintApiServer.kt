/*
 * Stand-in for the remote print-job API that `type=job` links query (see
 * data/repository/PrintRepository.kt processJobApiFlow, data/remote/ApiService.kt and
 * PrintJobResponse.kt). Serves jobs from a folder: `GET /<id>` with `Authorization: Bearer <token>`
 * answers from `<id>.json` (sent as is), `<id>.bin` (raw, base64) or `<id>.pdf` (a url to
 * `/files/<id>.pdf`), else `{"success":false,"type":"none"}`; a wrong or missing token gets 401.
 * `GET /files/<name>` serves the file's bytes (no token, as PdfDownloader sends none).
 * Start: `FakePrintApiServer(folder, token)`, use `baseUrl` as the app's API base URL, `stop()`.
 */
package com.elsano.sidprinter.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class FakePrintApiServer(folder: File, private val token: String) {
    private val root = folder.canonicalFile
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val seen = CopyOnWriteArrayList<String>()

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** Request paths in arrival order, e.g. "/42" or "/files/42.pdf". */
    val requests: List<String> get() = seen.toList()

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        seen.add(path)
        if (exchange.requestMethod != "GET") return send(exchange, 405, "text/plain", ByteArray(0))
        if (path.startsWith("/files/")) {
            val file = fileIn(path.removePrefix("/files/"))
                ?: return send(exchange, 404, "text/plain", "not found".toByteArray())
            val type = if (file.extension.equals("pdf", true)) "application/pdf" else "application/octet-stream"
            return send(exchange, 200, type, file.readBytes())
        }
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            return send(exchange, 401, "application/json", """{"success":false,"type":"none"}""".toByteArray())
        }
        val id = path.removePrefix("/")
        val json = fileIn("$id.json")
        val raw = fileIn("$id.bin")
        val pdf = fileIn("$id.pdf")
        val body = when {
            json != null -> json.readText()
            raw != null -> buildJsonObject {
                put("success", true); put("type", "raw"); put("encoding", "base64")
                put("data", Base64.getEncoder().encodeToString(raw.readBytes()))
            }.toString()
            pdf != null -> buildJsonObject {
                put("success", true); put("type", "pdf"); put("url", "${baseUrl}files/${pdf.name}")
            }.toString()
            else -> buildJsonObject { put("success", false); put("type", "none") }.toString()
        }
        send(exchange, 200, "application/json", body.toByteArray())
    }

    /** A regular file directly inside the folder, or null (also for names that try to leave it). */
    private fun fileIn(name: String): File? {
        if (name.isEmpty() || name.contains('/') || name.contains('\\')) return null
        val file = File(root, name).canonicalFile
        return if (file.parentFile == root && file.isFile) file else null
    }

    private fun send(exchange: HttpExchange, status: Int, contentType: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }

    fun stop() = server.stop(0)
}

/*
 * Tests that the local HTTP print server follows the stored settings. It starts on the configured
 * port when enabled, answers /status, prints posted base64 bytes to a fake network printer,
 * refuses empty data and a foreign origin, and stops when disabled. Requests go through OkHttp,
 * and the waits poll a plain TCP connect.
 */
package com.elsano.sidprinter.printing.network

import com.elsano.sidprinter.AppTest
import com.elsano.sidprinter.stubs.FakeNetworkPrinter
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalPrintServerTest : AppTest() {
    @Test fun serverFollowsSettingAndPrintsPostedBytes() = FakeNetworkPrinter().use { printer ->
        val port = ServerSocket(0).use { it.localPort }
        fun up() = runCatching { Socket("127.0.0.1", port).close() }.isSuccess
        settings { it.copy(isConfigured = true, connectionType = "NETWORK", printerIpAddress = "127.0.0.1",
            printerPort = printer.port, ktorServerEnabled = true, ktorServerPort = port, allowedDomains = setOf("tienda.example")) }
        // The server reacts to the settings change on its own, so the test waits until the port
        // accepts connections.
        waitFor { up() }
        val (code, status) = http(port, "GET", "/status")
        assertEquals(200, code)
        assertEquals("running", field(status, "status"))
        val bytes = byteArrayOf(0x1B, 0x40, 0x48, 0x69, 0x0A)
        val data = Base64.getEncoder().encodeToString(bytes)
        // This Origin is a subdomain of the allowed tienda.example and is accepted.
        val (pc, pb) = http(port, "POST", "/print", """{"data":"$data","copies":1}""", "https://caja.tienda.example")
        assertEquals(200, pc)
        assertEquals("true", field(pb, "success"))
        waitFor { printer.jobs.isNotEmpty() }
        assertArrayEquals(bytes, printer.jobs.single())
        assertEquals(400, http(port, "POST", "/print", """{"data":"","copies":1}""").first)
        // Una página de otro dominio no puede imprimir
        assertEquals(403, http(port, "POST", "/print", """{"data":"$data","copies":1}""", "http://otra.example").first)
        // Still one job: neither the 400 nor the 403 request reached the printer.
        assertEquals(1, printer.jobs.size)
        settings { it.copy(ktorServerEnabled = false) }
        waitFor { !up() }
    }

    /**
     * Reads a top-level value as text, so the JSON boolean true compares as "true".
     */
    private fun field(json: String, key: String) = Json.parseToJsonElement(json).jsonObject[key]!!.jsonPrimitive.content

    private fun http(port: Int, method: String, path: String, body: String? = null, origin: String? = null): Pair<Int, String> {
        val request = Request.Builder().url("http://127.0.0.1:$port$path")
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .apply { if (origin != null) header("Origin", origin) }.build()
        return OkHttpClient().newCall(request).execute().use { it.code to it.body!!.string() }
    }
}

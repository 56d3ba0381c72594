/*
 * Exercises print links, shared files and their failures end to end. Links go either through
 * PrintReceiverActivity, whose toasts and started activities are checked, or straight to
 * PrintRepository.printFromUri for error codes. A FakeNetworkPrinter receives the jobs, and a
 * FakePrintApiServer serves files from a temp directory and records request paths; both are closed
 * after each test. doc builds the exact bytes expected for rendered PDF pages.
 */
package com.elsano.sidprinter.printing.receiver

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import com.elsano.sidprinter.AppTest
import com.elsano.sidprinter.MainActivity
import com.elsano.sidprinter.core.result.PrintErrorCode.*
import com.elsano.sidprinter.core.result.PrintResult
import com.elsano.sidprinter.data.local.datastore.PrinterSettings
import com.elsano.sidprinter.data.local.datastore.PrinterSettingsRepository
import com.elsano.sidprinter.data.repository.PrintRepository
import com.elsano.sidprinter.stubs.FakeNetworkPrinter
import com.elsano.sidprinter.stubs.FakePrintApiServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PrintReceiverActivityTest : AppTest() {
    private val printer = FakeNetworkPrinter()
    private val dir = Files.createTempDirectory("api").toFile()
    private val api = FakePrintApiServer(dir, "tok")
    private val raw = "print?type=raw&encoding=base64&data=G0BIb2xhIQodVgA="
    private val bytes = byteArrayOf(27, 64, 72, 111, 108, 97, 33, 10, 29, 86, 0) // base64 above

    @After fun close() { printer.close(); api.stop(); dir.deleteRecursively() }

    /**
     * Each call overwrites these fields, requireHttps included, before t runs, so a later
     * configure undoes an earlier t that changed them.
     */
    private fun configure(t: (PrinterSettings) -> PrinterSettings = { it }) = settings {
        t(it.copy(connectionType = "NETWORK", printerIpAddress = "127.0.0.1", printerPort = printer.port,
            isConfigured = true, autoPrint = true, requireConfirmation = false, requireHttps = false))
    }

    /**
     * setup brings the activity to resume; the test then pumps the looper until the activity
     * finishes on its own.
     */
    private fun start(intent: Intent) =
        Robolectric.buildActivity(PrintReceiverActivity::class.java, intent).setup().get().also { waitFor { it.isFinishing } }

    private fun view(link: String) = start(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Fails the test when awaitJobs(n) returns false, then returns every job received.
     */
    private fun jobs(n: Int) = printer.also { assertTrue(it.awaitJobs(n)) }.jobs

    private fun print(link: String) = runBlocking {
        PrintRepository(app, dao, PrinterSettingsRepository(app)).printFromUri(Uri.parse("sidprinter://$link"), "test")
    }

    /**
     * Only for links expected to fail; a success makes the cast throw.
     */
    private fun code(link: String) = (print(link) as PrintResult.Error).code

    /** A 200x100 pt page per bar, black from the left edge over bar*50 pt. */
    private fun pdf(name: String, vararg bars: Int, lock: Boolean = false) = File(dir, name).also { f ->
        PDDocument().use { d ->
            bars.forEach { b ->
                val p = PDPage(PDRectangle(200f, 100f)).also(d::addPage)
                // At 384 px a 200 pt page scales by 1.92, so it becomes 384 x 192 px, 48 bytes a
                // row. A bar of b x 50 pt covers 96b px, that is 12b bytes.
                PDPageContentStream(d, p).use { it.addRect(0f, 0f, 50f * b, 100f); it.fill() }
            }
            if (lock) d.protect(StandardProtectionPolicy("o", "u", AccessPermission()))
            d.save(f)
        }
    }

    /** What the printer gets for those pages at 384 px: init, one GS v 0 band of 48 x 192 per page, feed 3, full cut. */
    private fun doc(vararg bars: Int) = byteArrayOf(27, 64, 27, 116, 2) + bars.map { b ->
        byteArrayOf(29, 118, 48, 0, 48, 0, -64, 0) + ByteArray(192 * 48) { if (it % 48 < 12 * b) -1 else 0 }
    }.reduce(ByteArray::plus) + byteArrayOf(27, 100, 3, 29, 86, 0)

    @Test fun rawLinkAsksWhenConfirmingElsePrintsCopiesSilentlyOnceWithin5s() {
        configure { it.copy(requireConfirmation = true) }
        view("sidprinter://$raw&copies=2")
        // With confirmation required, the link is handed to MainActivity unchanged instead of
        // printed.
        val main = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(Uri.parse("sidprinter://$raw&copies=2"), main.data)

        configure()
        view("sidprinter://$raw&copies=2")
        // copies=2 yields one job holding the bytes twice.
        assertArrayEquals(bytes + bytes, jobs(1).single())
        view("sidprinter://$raw&copies=2")
        // The same link again is refused as a duplicate. A link with the other scheme and no
        // copies then prints once, as a second job.
        assertEquals("Error de impresión: " + DUPLICATE_REQUEST.spanishMessage, toast())
        view("lotiprinter://$raw")
        assertEquals(listOf(bytes + bytes, bytes).map { it.toList() }, jobs(2).map { it.toList() })
    }

    @Test fun pdfLinkIsDownloadedRenderedRasteredFedAndCut() {
        configure()
        pdf("doc.pdf", 1, 2, 3)
        // pages=2 prints only the middle page, and the server sees a single download.
        view("sidprinter://print?type=pdf&url=${api.baseUrl}files/doc.pdf&pages=2")
        assertArrayEquals(doc(2), jobs(1).single())
        assertEquals(listOf("/files/doc.pdf"), api.requests)
    }

    @Test fun jobLinkFetchesWithBearerTokenAndWrongTokenFails() {
        File(dir, "42.bin").writeBytes(bytes)
        configure { it.copy(apiBaseUrl = api.baseUrl) }
        view("sidprinter://print?type=job&id=42&token=tok")
        assertArrayEquals(bytes, jobs(1).single())
        // A wrong token gets HTTP 401 from the server: both attempts reach it, but only the first
        // prints.
        view("sidprinter://print?type=job&id=42&token=bad")
        assertTrue(toast(), toast().startsWith("Error de impresión: Fallo al consultar la API: HTTP 401"))
        assertEquals(listOf("/42", "/42"), api.requests)
        assertEquals(1, printer.jobs.size)
    }

    @Test fun sharedAndOpenedPdfsPrint() {
        configure()
        val uri = Uri.fromFile(pdf("shared.pdf", 4))
        // A file shared through EXTRA_STREAM and one opened by VIEW with a PDF type each print as
        // a full-width black page.
        start(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri))
        start(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf"))
        assertEquals(listOf(doc(4), doc(4)).map { it.toList() }, jobs(2).map { it.toList() })
    }

    @Test fun outcomeToastsThenFinishOrMainScreenAndChannelExists() {
        configure { it.copy(notifySuccess = true, notifyErrors = true) }
        view("sidprinter://$raw")
        assertEquals("¡Impresión enviada con éxito!", toast())
        // On success no activity is started; the failing link below opens MainActivity after its
        // toast.
        assertNull(shadowOf(app).nextStartedActivity)
        view("sidprinter://print?type=raw&data=Q")
        assertEquals("Error de impresión: " + INVALID_BASE64.spanishMessage, toast())
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // The notification channel must exist with high importance once a link has been handled.
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("sidprinter_channel")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    }

    @Test fun missingOrUnknownLinkParametersAreRefused() {
        configure()
        // Covers a missing type, raw without data, an encoding other than base64 (reported as
        // INVALID_BASE64), a pdf without url, a job without token and an unknown type; none may
        // print.
        mapOf(
            "print?data=SGk=" to MISSING_PARAMETER,
            "print?type=raw" to EMPTY_RAW_DATA,
            "print?type=raw&encoding=hex&data=4869" to INVALID_BASE64,
            "print?type=pdf" to MISSING_PARAMETER,
            "print?type=job&id=42" to MISSING_PARAMETER,
            "print?type=zip" to INVALID_TYPE,
        ).forEach { (link, expected) -> assertEquals(link, expected, code(link)) }
        assertTrue(printer.jobs.isEmpty())
    }

    @Test fun httpsAndAllowedDomainsGuardUrls() {
        val link = "print?type=pdf&url=${api.baseUrl}files/none.pdf"
        configure { it.copy(requireHttps = true, apiBaseUrl = api.baseUrl) }
        // With requireHttps on and an http API, the pdf link is refused for its domain and the job
        // link as insecure.
        assertEquals(DOMAIN_NOT_ALLOWED, code(link))
        assertEquals(INSECURE_URL, code("print?type=job&id=42&token=tok"))
        // This configure turns requireHttps back off. The &n suffixes keep each link different
        // from the one before, so none is refused as a duplicate.
        configure { it.copy(allowedDomains = setOf("example.com")) }
        assertEquals(DOMAIN_NOT_ALLOWED, code("$link&n=2"))
        configure { it.copy(allowedDomains = setOf("example.com", "127.0.0.1")) }
        assertEquals(DOWNLOAD_FAILED, code("$link&n=3")) // allowed: reaches the server, which has no such file
        configure { it.copy(allowedDomains = emptySet()) }
        // An empty set restricts nothing, so this download also reaches the server.
        assertEquals(DOWNLOAD_FAILED, code("$link&n=4"))
        assertEquals(listOf("/files/none.pdf", "/files/none.pdf"), api.requests)
    }

    @Test fun oversizedNonPdfAndLockedDownloadsAreRefused() {
        configure { it.copy(maxPdfSizeMb = 1) }
        // 4 + 1,100,000 bytes is over the 1 MB limit whether MB means 10^6 or 2^20.
        File(dir, "big.pdf").writeBytes("%PDF".toByteArray() + ByteArray(1_100_000))
        File(dir, "text.pdf").writeText("hola, no soy un PDF")
        pdf("lock.pdf", 1, lock = true)
        val url = "print?type=pdf&url=${api.baseUrl}files/"
        assertEquals(DOWNLOAD_FAILED, code(url + "big.pdf"))
        assertEquals(INVALID_PDF, code(url + "text.pdf"))
        assertEquals(PDF_PASSWORD_PROTECTED, code(url + "lock.pdf"))
        // The first row of the job list is the last job run, the locked PDF, stored as FAILED with
        // its code.
        val row = runBlocking { dao.getAllJobsFlow().first() }.first()
        assertEquals(listOf("FAILED", "PDF_PASSWORD_PROTECTED"), listOf(row.status, row.errorCode))
        assertTrue(printer.jobs.isEmpty())
    }

    @Test fun pageRangesAndCopiesFromLinkOverSettings() {
        configure { it.copy(copies = 2) }
        val url = "print?type=pdf&url=${Uri.fromFile(pdf("three.pdf", 1, 2, 3))}"
        // The link gives no copies, so the settings' 2 apply: pages 1 to 3 twice in one job.
        assertEquals(PrintResult.Success, print("$url&pages=1-3"))
        assertEquals(PrintResult.Success, print("$url&pages=3&copies=1"))
        assertEquals(listOf(doc(1, 2, 3) + doc(1, 2, 3), doc(3)).map { it.toList() }, jobs(2).map { it.toList() })
        // copies=50 yields ten copies in the third job.
        assertEquals(PrintResult.Success, print("$raw&copies=50"))
        assertEquals(List(10) { bytes.toList() }.flatten(), jobs(3)[2].toList())
    }
}

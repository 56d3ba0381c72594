/*
 * The screens as MainActivity shows them (jobs 1-4, 9-12): the test launches the activity itself,
 * after writing the settings it needs, and ends at the stored settings or a FakeNetworkPrinter.
 */
package com.elsano.sidprinter.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.elsano.sidprinter.AppTest
import com.elsano.sidprinter.MainActivity
import com.elsano.sidprinter.data.local.datastore.PrinterSettings
import com.elsano.sidprinter.data.local.room.PrintJobEntity
import com.elsano.sidprinter.stubs.FakeNetworkPrinter
import java.io.File
import java.nio.charset.Charset
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ScreensTest : AppTest() {
    /**
     * The empty rule launches nothing itself; each test writes settings first and then starts
     * MainActivity through launch(), and the rule finds that activity's Compose content.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Each test instance gets its own listener on an ephemeral loopback port, and net() copies
     * that port into the stored settings.
     */
    private val printer = FakeNetworkPrinter()

    /**
     * Closing the server socket ends the accept loop, and any open connections are closed too, so
     * no printer thread outlives the test.
     */
    @After fun closePrinter() = printer.close()

    // The shared AndroidViewModelFactory keeps the first test's Application (a process has one);
    // dropped so this test's ViewModel gets this test's Application and its cacheDir.
    private fun net() = settings {
        // isConfigured = true skips the first-run wizard that
        // firstRunWizardStoresChoiceAndOpensHome meets with default settings, and the address and
        // port point printing at the fake on 127.0.0.1.
        it.copy(isConfigured = true, connectionType = "NETWORK", printerIpAddress = "127.0.0.1", printerPort = printer.port)
    }

    private fun launch(link: String? = null) = ActivityScenario.launch<MainActivity>(
        Intent(Intent.ACTION_VIEW, link?.let(Uri::parse), app, MainActivity::class.java)
    )

    /**
     * It doesn't assert, so it can be polled inside waitFor: fetchSemanticsNodes gives an empty
     * list, not a failure, when nothing matches.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * onNodeWithText fails unless exactly one node matches, so this waits for the text first;
     * performScrollTo then brings the node on screen so clicks and typing reach it.
     */
    private fun node(text: String): SemanticsNodeInteraction {
        waitFor { has(text) }
        return rule.onNodeWithText(text).performScrollTo()
    }

    private fun click(text: String) = node(text).performClick()
    /**
     * performTextReplacement replaces the field's whole content rather than appending to it.
     */
    private fun type(label: String, value: String) = node(label).performTextReplacement(value)
    /**
     * Takes one snapshot of the job table from the DAO flow; the history test below relies on its
     * newest-first order.
     */
    private fun rows() = runBlocking { dao.getAllJobsFlow().first() }

    @Test
    fun firstRunWizardStoresChoiceAndOpensHome() {
        launch()
        click("Red (IP)")
        type("Dirección IP", "10.0.0.7")
        type("Puerto", "9101")
        click("80 mm")
        click("FINALIZAR")
        // The address line appears only on the screen after the wizard, so waiting for it confirms
        // the navigation before checking that FINALIZAR is gone.
        waitFor { has("Dirección: 10.0.0.7:9101") }
        rule.onNodeWithText("FINALIZAR").assertDoesNotExist()
        // Choosing 80 mm also stores 576 printable pixels and 48 characters per line, per this
        // expected value.
        assertEquals(
            PrinterSettings(isConfigured = true, connectionType = "NETWORK", printerIpAddress = "10.0.0.7",
                printerPort = 9101, paperType = "80mm", printableWidthPx = 576, charactersPerLine = 48),
            storedSettings()
        )
    }

    @Test
    fun pinLockGuardsConfigAndDiagnostics() {
        settings { it.copy(isConfigured = true, settingsPinLocked = true, settingsPinCode = "4321") }
        launch()
        click("Diagnóstico")
        waitFor { has("Acceso protegido") }
        click("VOLVER")
        click("Configuración")
        type("PIN", "1234")
        click("ACCEDER")
        // A wrong PIN shows the error and keeps the settings form (its GUARDAR button) hidden.
        rule.onNodeWithText("PIN incorrecto").assertExists()
        rule.onNodeWithText("GUARDAR").assertDoesNotExist()
        type("PIN", "4321")
        click("ACCEDER")
        waitFor { has("GUARDAR") }
        rule.onNodeWithText("Acceso protegido").assertDoesNotExist()
    }

    @Test
    fun configSavesEditedOptions() {
        settings { it.copy(isConfigured = true) }
        launch()
        click("Configuración")
        click("Red (IP)")
        type("Dirección IP", "10.1.2.3")
        type("Puerto", "9200")
        click("CP437")
        type("Copias", "3")
        // The trailing comma and spaces leave no empty entry: the stored set is exactly a.com and
        // b.org.
        type("Dominios permitidos (separados por comas)", "a.com, b.org,")
        click("Exigir HTTPS")
        type("Puerto del servidor", "18181")
        click("GUARDAR")
        // Saving completes asynchronously; waiting for copies == 3 makes sure the write reached
        // the store before the full comparison.
        waitFor { storedSettings().copies == 3 }
        assertEquals(
            PrinterSettings(isConfigured = true, connectionType = "NETWORK", printerIpAddress = "10.1.2.3",
                printerPort = 9200, textEncoding = "CP437", copies = 3, allowedDomains = setOf("a.com", "b.org"),
                requireHttps = false, ktorServerPort = 18181),
            storedSettings()
        )
    }

    @Test
    fun settingsDefaultsAndEveryFieldRoundTrip() {
        assertEquals(PrinterSettings(), storedSettings())
        // Every constructor argument is given by position, so each field goes through the write
        // and read of the store.
        val all = PrinterSettings(true, "80mm", 576, 48, true, false, false, false, "parcial", 5, 2, "alta",
            "floyd-steinberg", 100, false, setOf("x.com"), "https://api.x.com", false, true, false, 5, 20, 60,
            "CP437", "AA:BB", "P1", "USB", "10.0.0.1", 9200, false, 18182, true, "9999", "/dev/usb1")
        settings { all }
        assertEquals(all, storedSettings())
    }

    @Test
    fun testReceiptReachesNetworkPrinter() {
        net()
        launch()
        click("Configuración")
        click("IMPRIMIR PRUEBA")
        // The fake records a job only when a connection closes, so one entry per finished test
        // print.
        waitFor { printer.jobs.size == 1 }
        click("Cortar papel")
        click("IMPRIMIR PRUEBA")
        waitFor { printer.jobs.size == 2 }
        // ISO-8859-1 maps each byte to one char, so the ESC/POS bytes can be checked as strings.
        val (cut, noCut) = printer.jobs.map { String(it, Charsets.ISO_8859_1) }
        assertTrue(cut.startsWith("\u001b@\u001bt\u0002"))
        assertTrue(cut.contains(String("Prueba de Impresión\n".toByteArray(Charset.forName("CP850")), Charsets.ISO_8859_1)))
        assertTrue(cut.contains("\u001d(k\u0003\u00001Q0"))
        // The first print, sent before "Cortar papel" was clicked, ends with a feed and a cut; the
        // second ends at the feed with no cut.
        assertTrue(cut.endsWith("\u001bd\u0003\u001dV\u0000"))
        assertTrue(noCut.endsWith("\n\u001bd\u0003"))
    }

    @Test
    fun previewPrintsTheLinkOrLeaves() {
        net()
        // An empty data parameter shows the error in the preview, and the activity stays open
        // until SALIR is pressed.
        var s = launch("sidprinter://print?type=raw&encoding=base64&data=")
        lateinit var act: MainActivity
        s.onActivity { act = it }
        click("IMPRIMIR")
        waitFor { has("Los datos de impresión RAW están vacíos.") }
        assertFalse(act.isFinishing)
        click("SALIR")
        assertTrue(act.isFinishing)
        s.close()

        // With copies=2 both copies arrive in one connection, the payload written twice, as the
        // final assertion shows.
        s = launch("sidprinter://print?type=raw&encoding=base64&data=G0BIb2xhCg==&copies=2")
        s.onActivity { act = it }
        node("Tipo: raw")
        node("Copias: 2")
        click("IMPRIMIR")
        waitFor { act.isFinishing && printer.jobs.isNotEmpty() }
        assertEquals(listOf("\u001b@Hola\n\u001b@Hola\n"), printer.jobs.map { String(it, Charsets.ISO_8859_1) })
    }

    @Test
    fun historyReprintsDeletesAndClears() {
        net()
        // The history rows point at these files, and deleting rows is checked against the files
        // existing.
        val a = File(app.cacheDir, "escpos_a.bin").apply { writeBytes(byteArrayOf(1, 2)) }
        val b = File(app.cacheDir, "escpos_b.bin").apply { writeBytes(byteArrayOf(3)) }
        runBlocking {
            listOf(a to 1000L, b to 2000L).forEach { (f, t) ->
                dao.insert(PrintJobEntity(externalId = null, requestHash = f.name, type = "raw", source = "web",
                    createdAt = t, status = "SENT", copies = 1, temporaryFilePath = f.path))
            }
        }
        launch()
        click("Historial")
        waitFor { rule.onAllNodesWithText("Reimprimir").fetchSemanticsNodes().size == 2 }
        // Newest first: the second card is the older job, whose file is a.
        rule.onAllNodesWithText("Reimprimir")[1].performClick()
        // Reprinting sends the file's bytes and adds a new row that reuses a's path, so the table
        // grows to three.
        waitFor { printer.jobs.size == 1 && rows().size == 3 }
        assertArrayEquals(byteArrayOf(1, 2), printer.jobs[0])
        assertEquals(listOf(a.path, b.path, a.path), rows().map { it.temporaryFilePath })
        // The new row comes first, followed by ids 2 and 1.
        assertEquals(listOf(2L, 1L), rows().drop(1).map { it.id })

        waitFor { rule.onAllNodesWithText("Eliminar").fetchSemanticsNodes().size == 3 }
        // With three cards, index 2 is the oldest row; a's file is still there afterwards because
        // the reprint row also names it.
        rule.onAllNodesWithText("Eliminar")[2].performClick()
        waitFor { rows().size == 2 }
        // Index 1 is now b's row; removing it deletes b's file.
        rule.onAllNodesWithText("Eliminar")[1].performClick()
        waitFor { !b.exists() }
        assertTrue(a.exists())
        assertEquals(listOf(a.path), rows().map { it.temporaryFilePath })

        // Clearing the history removes every row and the last file, a.
        rule.onNodeWithText("BORRAR HISTORIAL").performClick()
        waitFor { !a.exists() && has("No hay trabajos en el historial.") }
        assertEquals(emptyList<PrintJobEntity>(), rows())
    }

    @Test
    fun diagnosticsShowsFactsAndSimulatorResults() {
        net()
        settings { it.copy(ktorServerPort = 18183, allowedDomains = setOf("example.com")) }
        launch()
        click("Diagnóstico")
        // The test expects SDK 35, the level it runs under, and shows the server as inactive on
        // the configured port.
        listOf("Versión de Android: ${Build.VERSION.RELEASE} (SDK 35)", "Conexión: Red (IP)",
            "Impresora: 127.0.0.1:${printer.port}", "Servidor local: Inactivo (puerto 18183)").forEach { node(it) }
        click("Test Base64 Raw Payload")
        node("Resultado: impresión enviada con éxito.")
        // awaitJobs waits for the connection to close, so jobs.single() holds the whole payload.
        printer.awaitJobs(1)
        // The received bytes must equal the decoded base64 payload byte for byte.
        assertArrayEquals(Base64.getDecoder().decode("G0AbYQFTSURQcmludGVyIFRlc3QKG2QDHVYAAA=="), printer.jobs.single())
        // Outside the allowed domains, the PDF and job links are refused before any download.
        click("Test PDF Print Parameter")
        node("Resultado: El dominio www.w3.org no está en la lista de dominios autorizados.")
        click("Test Job Id Tracking")
        node("Resultado: El dominio localhost no está en la lista de dominios autorizados.")
    }

    @Test
    fun helpShowsLinkForms() {
        settings { it.copy(isConfigured = true) }
        launch()
        click("Ayuda")
        listOf("raw&encoding=base64&data=...&copies=N", "pdf&url=...&pages=1-3", "job&id=...&token=...")
            .forEach { node("sidprinter://print?type=$it") }
    }
}

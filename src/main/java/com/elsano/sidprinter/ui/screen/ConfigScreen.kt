/*
 * Settings form: edits a local copy of every setting the app reads, offers the paired Bluetooth
 * printers and the attached USB printers, saves the copy and sends a test receipt.
 */
package com.elsano.sidprinter.ui.screen

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import com.elsano.sidprinter.printing.bluetooth.BluetoothPrinterManager
import com.elsano.sidprinter.printing.usb.UsbPrinterManager
import com.elsano.sidprinter.ui.PrinterViewModel

/**
 * Each charset name is paired with itself, so the chip shows exactly the string stored in
 * textEncoding; the seven names come out in rows of 3, 3 and 1 at ChoiceRow's default of three per
 * row.
 */
private val ENCODINGS = listOf("CP850", "CP437", "CP1252", "ISO-8859-1", "CP860", "CP863", "CP865").map { it to it }
/**
 * The first of each pair is what cutMode stores and the second is the chip text, so "parcial" is
 * saved and "Parcial" is shown.
 */
private val CUT_MODES = listOf("total" to "Total", "parcial" to "Parcial")
/**
 * The stored values "threshold" and "floyd-steinberg" go into ditheringMode; the threshold number
 * further down is a separate field and stays editable whichever mode is picked.
 */
private val DITHERING_MODES = listOf("threshold" to "Umbral", "floyd-steinberg" to "Floyd-Steinberg")

/** Listing paired devices needs BLUETOOTH_CONNECT from Android 12 (API 31) on. */
private fun needsBluetoothPermission(context: Context): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED

/**
 * Every edit changes only the local form; nothing reaches the view model until GUARDAR or IMPRIMIR
 * PRUEBA, so leaving through VOLVER drops unsaved edits.
 */
@Composable
fun ConfigScreen(
    viewModel: PrinterViewModel,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val settings by viewModel.settingsState.collectAsState()
    // Keyed on settings, so each time settingsState emits a value unequal to the last one the form
    // is rebuilt from it, and any unsaved edits made meanwhile are lost.
    var form by remember(settings) { mutableStateOf(settings) }
    // Kept as typed, so commas and spaces survive while editing; the set drops blank entries.
    var domainsText by remember(settings) { mutableStateOf(settings.allowedDomains.joinToString(", ")) }

    // Null means no search yet, so nothing is shown; an empty list means a search ran and found
    // nothing, was refused permission, or threw.
    var pairedDevices by remember { mutableStateOf<List<BluetoothPrinterManager.PairedDevice>?>(null) }
    fun loadPaired() {
        // Any exception from the lookup becomes an empty list, so the screen shows the not-found
        // message instead of failing.
        pairedDevices = runCatching { BluetoothPrinterManager.getPairedDevices(context) }.getOrDefault(emptyList())
    }
    // A refused permission also yields an empty list, so the user sees the same not-found message
    // as when no devices are paired.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) loadPaired() else pairedDevices = emptyList()
    }
    // Keyed only on connectionType, so the USB list is read once when USB is chosen and is not
    // reread while the type stays USB; switching to another type and back reads it again, and a
    // failure gives an empty list.
    val usbNames = remember(form.connectionType) {
        if (form.connectionType != "USB") emptyList()
        else runCatching { UsbPrinterManager.getUsbPrinters(context).map { it.deviceName } }.getOrDefault(emptyList())
    }

    ScreenScaffold(title = "Configuración") {
        SectionTitle("Impresora")
        // Only connectionType changes, so the address fields of the other types keep their values
        // and are saved with the form.
        ChoiceRow("Tipo de conexión", CONNECTION_TYPES, form.connectionType) { form = form.copy(connectionType = it) }
        PrinterAddressFields(form) { form = it }
        if (form.connectionType == "BLUETOOTH") {
            OutlinedButton(
                onClick = {
                    if (needsBluetoothPermission(context)) {
                        // needsBluetoothPermission is false below API 31, so older devices skip
                        // the prompt and list devices directly.
                        permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
                    } else {
                        loadPaired()
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("BUSCAR IMPRESORAS EMPAREJADAS")
            }
            pairedDevices?.let { devices ->
                if (devices.isEmpty()) {
                    Text("No se encontraron dispositivos emparejados.")
                } else {
                    ChoiceRow(
                        "Dispositivos emparejados",
                        devices.map { it.address to "${it.name} (${it.address})" },
                        form.printerMacAddress,
                        perRow = 1
                    ) { mac ->
                        val device = devices.first { it.address == mac }
                        // The chip value is the address, so the device is found again by it to
                        // copy both its address and its name; if two entries share an address, the
                        // first one wins.
                        form = form.copy(printerMacAddress = device.address, printerName = device.name)
                    }
                }
            }
        }
        if (form.connectionType == "USB") {
            if (usbNames.isEmpty()) {
                Text("No se detectaron impresoras USB conectadas.")
            } else {
                // The device name is both stored and shown, and it can also be typed into the USB
                // field that PrinterAddressFields draws above.
                ChoiceRow("Impresoras USB detectadas", usbNames.map { it to it }, form.printerUsbName, perRow = 1) {
                    form = form.copy(printerUsbName = it)
                }
            }
        }

        SectionTitle("Papel e impresión")
        // withPaper also sets the pixel width and characters per line: 80mm gives 576 and 48, and
        // any other choice gives 384 and 32.
        ChoiceRow("Ancho del papel", PAPER_TYPES, form.paperType) { form = form.withPaper(it) }
        ChoiceRow("Codificación de texto", ENCODINGS, form.textEncoding) { form = form.copy(textEncoding = it) }
        LabeledSwitch("Cortar papel", form.cutEnabled) { form = form.copy(cutEnabled = it) }
        ChoiceRow("Modo de corte", CUT_MODES, form.cutMode) { form = form.copy(cutMode = it) }
        // LabeledNumberField passes on any integer that parses, so zero or negative feed lines and
        // copies reach the form unchanged.
        LabeledNumberField("Líneas de avance", form.feedLines) { form = form.copy(feedLines = it) }
        LabeledNumberField("Copias", form.copies) { form = form.copy(copies = it) }

        SectionTitle("Comportamiento")
        LabeledSwitch("Imprimir automáticamente", form.autoPrint) { form = form.copy(autoPrint = it) }
        LabeledSwitch("Pedir confirmación", form.requireConfirmation) { form = form.copy(requireConfirmation = it) }
        LabeledSwitch("Volver al navegador", form.returnToBrowser) { form = form.copy(returnToBrowser = it) }
        LabeledSwitch("Notificar impresiones correctas", form.notifySuccess) { form = form.copy(notifySuccess = it) }
        LabeledSwitch("Notificar errores", form.notifyErrors) { form = form.copy(notifyErrors = it) }

        SectionTitle("Seguridad y descargas")
        LabeledField("Dominios permitidos (separados por comas)", domainsText, { text ->
            domainsText = text
            // The text is split on commas, trimmed, stripped of blanks and deduplicated, so
            // "a.com, , b.com,a.com" becomes {a.com, b.com}; a cleared field gives the empty set,
            // which SecurityValidator.validateUrl treats as allowing every host.
            form = form.copy(allowedDomains = text.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet())
        })
        // Trimmed on every keystroke, so spaces can't be typed at either end of the URL.
        LabeledField("URL base de la API", form.apiBaseUrl, { form = form.copy(apiBaseUrl = it.trim()) }, KeyboardType.Uri)
        LabeledSwitch("Exigir HTTPS", form.requireHttps) { form = form.copy(requireHttps = it) }
        LabeledNumberField("Tamaño máximo de PDF (MB)", form.maxPdfSizeMb) { form = form.copy(maxPdfSizeMb = it) }
        LabeledNumberField("Tiempo de descarga (segundos)", form.downloadTimeoutSeconds) {
            form = form.copy(downloadTimeoutSeconds = it)
        }

        SectionTitle("Imagen")
        ChoiceRow("Tramado", DITHERING_MODES, form.ditheringMode) { form = form.copy(ditheringMode = it) }
        // Any integer that parses is stored here; the 0-255 range appears only in the label.
        LabeledNumberField("Umbral (0-255)", form.threshold) { form = form.copy(threshold = it) }

        SectionTitle("Servidor local")
        LabeledSwitch("Servidor HTTP local", form.ktorServerEnabled) { form = form.copy(ktorServerEnabled = it) }
        LabeledNumberField("Puerto del servidor", form.ktorServerPort) { form = form.copy(ktorServerPort = it) }

        SectionTitle("Bloqueo")
        LabeledSwitch("Proteger con PIN", form.settingsPinLocked) { form = form.copy(settingsPinLocked = it) }
        // Stored exactly as typed, and PinAuthScreen compares its input with this value for exact
        // equality, so any space typed here must be typed there too.
        LabeledField("PIN de acceso", form.settingsPinCode, { form = form.copy(settingsPinCode = it) }, KeyboardType.NumberPassword)

        // This is the only call that writes the edited settings.
        Button(onClick = { viewModel.saveSettings(form) }, modifier = Modifier.fillMaxWidth()) {
            Text("GUARDAR")
        }
        // The test receipt takes the paper, encoding, cut and feed values from the unsaved form,
        // so they can be tried before saving; the printer it goes to is not among these arguments.
        Button(
            onClick = { viewModel.printTestReceipt(form.paperType, form.textEncoding, form.cutEnabled, form.feedLines) },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("IMPRIMIR PRUEBA")
        }
        BackButton(onBack)
    }
}

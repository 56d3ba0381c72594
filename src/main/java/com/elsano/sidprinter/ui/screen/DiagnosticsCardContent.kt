/*
 * The system and settings lines of the diagnostics card: Android and app version, the configured
 * printer, the Bluetooth state and the local print server. Also gives the printer description
 * that the home screen shows.
 */
package com.elsano.sidprinter.ui.screen

import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.elsano.sidprinter.data.local.datastore.PrinterSettings
import com.elsano.sidprinter.printing.bluetooth.BluetoothPrinterManager

/**
 * The stored type is looked up in CONNECTION_TYPES; an unknown value such as "SERIAL" is shown as
 * it is.
 */
internal fun connectionLabel(type: String): String =
    CONNECTION_TYPES.firstOrNull { it.first == type }?.second ?: type

/** Where the printer is reached, as the printing code reads it for the connection type. */
internal fun printerAddress(settings: PrinterSettings): String {
    // A blank IP gives an empty string rather than a lone ":port", so the placeholder shows;
    // otherwise the IP and port are joined by a colon. Every type not named here, BLUETOOTH
    // included, reads the MAC address.
    val address = when (settings.connectionType) {
        "NETWORK" -> if (settings.printerIpAddress.isBlank()) "" else "${settings.printerIpAddress}:${settings.printerPort}"
        "USB" -> settings.printerUsbName
        "INNER_PRINTER" -> "Impresora integrada"
        else -> settings.printerMacAddress
    }
    // A blank address of any type is shown as "Sin configurar".
    return address.ifBlank { "Sin configurar" }
}

@Composable
internal fun InfoLine(label: String, value: String) {
    // The label is bold and followed by a colon and a space, and the value is plain, all in one
    // Text.
    Text(buildAnnotatedString {
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("$label: ") }
        append(value)
    })
}

@Composable
fun DiagnosticsCardContent(context: Context, settings: PrinterSettings) {
    // versionName can be null and the package lookup can throw; both cases end up as
    // "desconocida".
    val appVersion = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: "desconocida"
    // If the Bluetooth check throws, the card reports Desactivado.
    val bluetoothOn = runCatching { BluetoothPrinterManager.isBluetoothEnabled(context) }.getOrDefault(false)

    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        InfoLine("Versión de Android", "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        InfoLine("Versión de la app", appVersion)
        InfoLine("Conexión", connectionLabel(settings.connectionType))
        InfoLine("Impresora", printerAddress(settings))
        InfoLine("Bluetooth", if (bluetoothOn) "Activado" else "Desactivado")
        // The configured port is shown whether the server is on or off.
        InfoLine(
            "Servidor local",
            if (settings.ktorServerEnabled) "Activo (puerto ${settings.ktorServerPort})"
            else "Inactivo (puerto ${settings.ktorServerPort})"
        )
    }
}

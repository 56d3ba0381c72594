/*
 * Preview of an incoming print link: shows what it asks for, prints it on request and shows the
 * outcome. A successful print closes the app; SALIR leaves without printing.
 */
package com.elsano.sidprinter.ui.screen

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsano.sidprinter.core.result.PrintResult
import com.elsano.sidprinter.ui.PrinterViewModel

@Composable
fun PreviewScreen(
    viewModel: PrinterViewModel,
    uri: Uri,
    onCloseApp: () -> Unit,
    onManualExit: () -> Unit
) {
    // The settings are read here only to show the default copy count when the link gives none.
    val settings by viewModel.settingsState.collectAsState()
    var printing by remember { mutableStateOf(false) }
    // Null means no outcome yet; together with printing it decides between no message and
    // "Imprimiendo...".
    var result by remember { mutableStateOf<PrintResult?>(null) }
    // The collector below runs for as long as the screen does, so it reads the latest onCloseApp
    // through this state instead of restarting when the callback changes.
    val closeApp by rememberUpdatedState(onCloseApp)

    // The result flow does not replay, so it is collected from the moment the screen shows.
    LaunchedEffect(viewModel) {
        // Every value the flow emits lands here, whichever call produced it, and replaces the
        // shown outcome.
        viewModel.printResultFlow.collect {
            result = it
            // Any outcome, success or error, turns printing off again, which re-enables IMPRIMIR.
            printing = false
            if (it is PrintResult.Success) closeApp()
        }
    }

    ScreenScaffold(title = "Solicitud de impresión") {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                // A missing type is shown as "no indicado"; the optional parameters are shown only
                // when present.
                InfoLine("Tipo", uri.getQueryParameter("type") ?: "no indicado")
                uri.getQueryParameter("url")?.let { InfoLine("URL", it) }
                uri.getQueryParameter("id")?.let { InfoLine("ID", it) }
                // The copies parameter is shown as raw text, without the parsing or limits the
                // printing code applies.
                InfoLine("Copias", uri.getQueryParameter("copies") ?: settings.copies.toString())
                uri.getQueryParameter("pages")?.let { InfoLine("Páginas", it) }
            }
        }
        // With no result and no print running, nothing is shown here.
        when (val r = result) {
            is PrintResult.Success -> Text("Impresión enviada con éxito.", color = MaterialTheme.colorScheme.primary)
            is PrintResult.Error -> Text(r.message, color = MaterialTheme.colorScheme.error)
            null -> if (printing) Text("Imprimiendo...")
        }
        // The old result is cleared first so a stale error doesn't stay on screen, and the button
        // stays disabled until a result arrives, which blocks double taps; the job is tagged with
        // the source "deeplink".
        Button(
            onClick = {
                printing = true
                result = null
                viewModel.triggerPrintUri(uri, "deeplink")
            },
            enabled = !printing,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("IMPRIMIR")
        }
        // Leaves through onManualExit without printing.
        GrayButton("SALIR", onManualExit)
    }
}

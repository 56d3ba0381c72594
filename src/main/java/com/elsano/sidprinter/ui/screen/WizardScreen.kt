/*
 * First-run wizard: the connection type and its printer, then the paper width. Finishing stores
 * the choice with isConfigured set, marks the wizard done and hands over to the caller.
 */
package com.elsano.sidprinter.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.elsano.sidprinter.ui.PrinterViewModel

@Composable
fun WizardScreen(
    viewModel: PrinterViewModel,
    onFinished: () -> Unit
) {
    val settings by viewModel.settingsState.collectAsState()
    // A local copy, reset only if the stored settings change under it.
    var form by remember(settings) { mutableStateOf(settings) }

    ScreenScaffold(title = "Configuración inicial") {
        Text("Bienvenido. Elija cómo se conecta su impresora y el ancho del papel.")

        SectionTitle("Impresora")
        ChoiceRow("Tipo de conexión", CONNECTION_TYPES, form.connectionType) {
            form = form.copy(connectionType = it)
        }
        PrinterAddressFields(form) { form = it }

        SectionTitle("Papel")
        ChoiceRow("Ancho del papel", PAPER_TYPES, form.paperType) { form = form.withPaper(it) }

        Button(
            onClick = {
                viewModel.saveSettings(form.copy(isConfigured = true))
                viewModel.completeWizard()
                onFinished()
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("FINALIZAR")
        }
    }
}

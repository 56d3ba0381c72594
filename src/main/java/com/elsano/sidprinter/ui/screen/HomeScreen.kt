/*
 * Home screen: the configured printer and one button for each other screen.
 */
package com.elsano.sidprinter.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsano.sidprinter.ui.PrinterViewModel

@Composable
fun HomeScreen(
    viewModel: PrinterViewModel,
    onNavigateToConfig: () -> Unit,
    onNavigateToHistory: () -> Unit,
    onNavigateToDiagnostics: () -> Unit,
    onNavigateToHelp: () -> Unit
) {
    // Collected as state, so the card updates whenever the stored settings change.
    val settings by viewModel.settingsState.collectAsState()

    ScreenScaffold(title = "Inicio") {
        SectionTitle("Impresora configurada")
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                // The same helpers as the diagnostics card, so both screens label the connection
                // and address the same way.
                InfoLine("Conexión", connectionLabel(settings.connectionType))
                InfoLine("Dirección", printerAddress(settings))
            }
        }
        // The buttons are drawn in this list's order, each label paired with its navigation
        // callback.
        listOf(
            "Configuración" to onNavigateToConfig,
            "Historial" to onNavigateToHistory,
            "Diagnóstico" to onNavigateToDiagnostics,
            "Ayuda" to onNavigateToHelp
        ).forEach { (label, onClick) ->
            Button(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(label) }
        }
    }
}

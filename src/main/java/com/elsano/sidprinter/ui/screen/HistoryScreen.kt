/*
 * Print history, newest first: each job with its type, source, status, date and error, with
 * reprint and delete buttons, plus a button that clears the whole history.
 */
package com.elsano.sidprinter.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsano.sidprinter.data.local.room.PrintJobEntity
import com.elsano.sidprinter.ui.PrinterViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun HistoryScreen(
    viewModel: PrinterViewModel,
    onBack: () -> Unit
) {
    // The jobs are shown in the order historyState gives them, with no sorting here.
    val jobs by viewModel.historyState.collectAsState()
    // Remembered once, so the pattern uses the locale in effect at the first composition, and
    // createdAt is read as epoch milliseconds.
    val dateFormat = remember { SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()) }

    // Not scrollable, because the LazyColumn scrolls by itself, and a lazy list inside a
    // vertically scrolling column would get unbounded height.
    ScreenScaffold(title = "Historial", scrollable = false) {
        // The whole history is cleared at once, with no confirmation step.
        Button(
            onClick = { viewModel.clearHistory() },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
        ) {
            Text("BORRAR HISTORIAL")
        }
        // The message appears above the LazyColumn, which is then empty and takes no items.
        if (jobs.isEmpty()) {
            Text("No hay trabajos en el historial.")
        }
        // weight(1f) gives the list the height left between the clear button and the back button,
        // so VOLVER stays on screen however many jobs there are.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keying on id keeps each card bound to its job when jobs are added or deleted;
            // LazyColumn requires these keys to be unique.
            items(jobs, key = { it.id }) { job ->
                JobCard(
                    job = job,
                    date = dateFormat.format(Date(job.createdAt)),
                    onReprint = { viewModel.reprintJob(job) },
                    onDelete = { viewModel.deleteJob(job) }
                )
            }
        }
        BackButton(onBack)
    }
}

@Composable
private fun JobCard(job: PrintJobEntity, date: String, onReprint: () -> Unit, onDelete: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            InfoLine("Tipo", job.type)
            InfoLine("Origen", job.source)
            InfoLine("Estado", job.status)
            InfoLine("Fecha", date)
            // The error line is drawn only when the sanitized message is neither null nor blank.
            job.errorMessageSanitized?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each button passes the whole entity of its own card to the view model.
                OutlinedButton(onClick = onReprint) { Text("Reimprimir") }
                OutlinedButton(onClick = onDelete) { Text("Eliminar") }
            }
        }
    }
}

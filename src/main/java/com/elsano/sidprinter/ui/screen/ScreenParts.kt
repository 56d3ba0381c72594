/*
 * Small building blocks shared by the screens: the Scaffold with its top bar, the gray back
 * button, labelled text, number and switch fields, a row of choice chips, the printer address
 * fields of each connection type, and the paper presets.
 */
package com.elsano.sidprinter.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.elsano.sidprinter.data.local.datastore.PrinterSettings

internal val CONNECTION_TYPES = listOf(
    "BLUETOOTH" to "Bluetooth",
    "NETWORK" to "Red (IP)",
    "USB" to "USB",
    "INNER_PRINTER" to "Integrada"
)

internal val PAPER_TYPES = listOf("58mm" to "58 mm", "80mm" to "80 mm")

/** Paper width also sets the pixel width and the characters per line the printing code reads. */
internal fun PrinterSettings.withPaper(paper: String): PrinterSettings =
    if (paper == "80mm") copy(paperType = "80mm", printableWidthPx = 576, charactersPerLine = 48)
    else copy(paperType = "58mm", printableWidthPx = 384, charactersPerLine = 32)

/**
 * Scaffold with a TopAppBar and a padded column; the column scrolls unless the content scrolls
 * by itself (a lazy list).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ScreenScaffold(
    title: String,
    scrollable: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    Scaffold(topBar = { TopAppBar(title = { Text(title) }) }) { paddingValues ->
        val base = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(paddingValues)
            .padding(16.dp)
        Column(
            modifier = if (scrollable) base.verticalScroll(rememberScrollState()) else base,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content
        )
    }
}

@Composable
internal fun SectionTitle(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 8.dp)
    )
}

@Composable
internal fun GrayButton(text: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = Color.Gray)
    ) {
        Text(text)
    }
}

@Composable
internal fun BackButton(onBack: () -> Unit) = GrayButton("VOLVER", onBack)

@Composable
internal fun LabeledField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    secret: Boolean = false
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * The typed text is kept while it is not a valid number, and the value only changes when it
 * parses, so an invalid entry leaves the old value in place.
 */
@Composable
internal fun LabeledNumberField(label: String, value: Int, onValueChange: (Int) -> Unit) {
    var text by remember(value) { mutableStateOf(value.toString()) }
    LabeledField(label, text, { typed ->
        text = typed
        typed.trim().toIntOrNull()?.let(onValueChange)
    }, KeyboardType.Number)
}

/** The whole row toggles, so a click on the label flips the switch. */
@Composable
internal fun LabeledSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** A label over chips, perRow to a row; options are (stored value, shown text) pairs. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChoiceRow(
    label: String,
    options: List<Pair<String, String>>,
    selected: String,
    perRow: Int = 3,
    onSelect: (String) -> Unit
) {
    Text(label, fontWeight = FontWeight.Bold)
    options.chunked(perRow).forEach { rowOptions ->
        Row {
            rowOptions.forEach { (value, text) ->
                FilterChip(
                    selected = value == selected,
                    onClick = { onSelect(value) },
                    label = { Text(text) }
                )
                Spacer(Modifier.width(8.dp))
            }
        }
    }
}

/** The address fields of the chosen connection type; the built-in printer needs none. */
@Composable
internal fun PrinterAddressFields(form: PrinterSettings, onChange: (PrinterSettings) -> Unit) {
    when (form.connectionType) {
        "NETWORK" -> {
            LabeledField("Dirección IP", form.printerIpAddress, { onChange(form.copy(printerIpAddress = it.trim())) })
            LabeledNumberField("Puerto", form.printerPort) { onChange(form.copy(printerPort = it)) }
        }
        "USB" -> LabeledField("Dispositivo USB", form.printerUsbName, { onChange(form.copy(printerUsbName = it.trim())) })
        "INNER_PRINTER" -> Text("Se usará la impresora integrada del dispositivo.")
        else -> LabeledField("Dirección MAC", form.printerMacAddress, { onChange(form.copy(printerMacAddress = it.trim())) })
    }
    Spacer(Modifier.height(4.dp))
}

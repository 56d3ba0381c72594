/*
 * PIN prompt in front of the locked screens: the typed PIN is compared with the stored one, a
 * match lets the caller go on, anything else shows an error and stays here.
 */
package com.elsano.sidprinter.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.elsano.sidprinter.ui.PrinterViewModel

@Composable
fun PinAuthScreen(
    viewModel: PrinterViewModel,
    onAuthorized: () -> Unit,
    onBack: () -> Unit
) {
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }

    ScreenScaffold(title = "Acceso protegido") {
        Text("Introduzca el PIN para continuar.")
        LabeledField("PIN", pin, { pin = it; wrong = false }, KeyboardType.NumberPassword, secret = true)
        if (wrong) {
            Text("PIN incorrecto", color = MaterialTheme.colorScheme.error)
        }
        Button(
            onClick = {
                if (pin == viewModel.settingsState.value.settingsPinCode) onAuthorized() else wrong = true
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("ACCEDER")
        }
        BackButton(onBack)
    }
}

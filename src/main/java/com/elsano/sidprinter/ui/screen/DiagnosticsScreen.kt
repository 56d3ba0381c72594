package com.elsano.sidprinter.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsano.sidprinter.core.result.PrintResult
import com.elsano.sidprinter.ui.PrinterViewModel

/**
 * The opt-in is required because TopAppBar is marked experimental in Material3. The screen keeps
 * no state of its own beyond scroll position.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiagnosticsScreen(
    viewModel: PrinterViewModel,
    onNavigateBack: () -> Unit
) {
    val context = LocalContext.current
    // Collecting settingsState as Compose state makes the screen recompose whenever the ViewModel
    // emits new settings, so the card below always shows current values.
    val settings by viewModel.settingsState.collectAsState()
    // Remembered so the scroll position survives recomposition, for example when settings change.
    val scrollState = rememberScrollState()
    // The result flow does not replay, so the simulators' outcomes are collected while the screen shows.
    var lastResult by remember { mutableStateOf<PrintResult?>(null) }
    LaunchedEffect(viewModel) { viewModel.printResultFlow.collect { lastResult = it } }

    // Modifier order matters here. The background fills the whole area, paddingValues keeps
    // content below the top bar, and the extra 16dp inset comes next. verticalScroll is applied
    // last, so scrolling happens inside the padded region.
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Diagnóstico") })
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(paddingValues)
                .padding(16.dp)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Información del Sistema",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )

            Spacer(Modifier.height(12.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                // Receives the Android context and the latest settings snapshot on each
                // recomposition.
                DiagnosticsCardContent(context, settings)
            }

            Spacer(Modifier.height(24.dp))

            Text(
                text = "Simuladores de Deep Links",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            
            Spacer(Modifier.height(6.dp))
            Text(
                text = "Pulse uno de los siguientes botones para simular la recepción de un enlace externo desde el navegador.",
                color = Color.Gray,
                fontSize = 12.sp
            )

            Spacer(Modifier.height(12.dp))

            // Simulator 1: Base64 raw payload
            val onBase64Click = remember(viewModel) {
                {
                    // The payload is sent unchanged as the data parameter with encoding=base64.
                    // Decoding it is left to whatever handles the URI.
                    val sampleBase64 = "G0AbYQFTSURQcmludGVyIFRlc3QKG2QDHVYAAA=="
                    // Uri.Builder percent-encodes query values, so characters such as the trailing
                    // '=' padding reach the receiver intact inside the data parameter.
                    val uri = android.net.Uri.Builder()
                        .scheme("sidprinter")
                        .authority("print")
                        .appendQueryParameter("type", "raw")
                        .appendQueryParameter("encoding", "base64")
                        .appendQueryParameter("data", sampleBase64)
                        .build()
                    // All three simulators pass the same "diagnostics_test" second argument
                    // alongside the URI.
                    viewModel.triggerPrintUri(uri, "diagnostics_test")
                }
            }
            // The lambda is remembered with viewModel as the key, so the Button gets the same
            // onClick instance across recompositions. A new one is created only if the ViewModel
            // instance changes.
            Button(
                onClick = onBase64Click,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Test Base64 Raw Payload")
            }

            Spacer(Modifier.height(12.dp))

            // Simulator 2: PDF parameter
            val onPdfClick = remember(viewModel) {
                {
                    // A remote PDF address is passed as the url parameter, not as inline data. The
                    // builder encodes its ':' and '/' characters.
                    val samplePdfUrl = "https://www.w3.org/WAI/ER/tests/xhtml/testfiles/resources/pdf/dummy.pdf"
                    val uri = android.net.Uri.Builder()
                        .scheme("sidprinter")
                        .authority("print")
                        .appendQueryParameter("type", "pdf")
                        .appendQueryParameter("url", samplePdfUrl)
                        .build()
                    viewModel.triggerPrintUri(uri, "diagnostics_test")
                }
            }
            Button(
                onClick = onPdfClick,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Test PDF Print Parameter")
            }

            Spacer(Modifier.height(12.dp))

            // Simulator 3: Job tracking parameters
            val onJobClick = remember(viewModel) {
                {
                    // The job type carries an id and a token as plain query strings. No payload is
                    // included, so the receiver must act on the identifiers alone.
                    val uri = android.net.Uri.Builder()
                        .scheme("sidprinter")
                        .authority("print")
                        .appendQueryParameter("type", "job")
                        .appendQueryParameter("id", "1254")
                        .appendQueryParameter("token", "TEMP_DIAGNOSTICS_TOKEN_9999")
                        .build()
                    viewModel.triggerPrintUri(uri, "diagnostics_test")
                }
            }
            Button(
                onClick = onJobClick,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Test Job Id Tracking")
            }

            lastResult?.let { result ->
                Spacer(Modifier.height(12.dp))
                Text(
                    text = if (result is PrintResult.Error) "Resultado: ${result.message}" else "Resultado: impresión enviada con éxito.",
                    color = if (result is PrintResult.Error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                )
            }

            Spacer(Modifier.height(24.dp))

            // Only invokes the caller's callback. The gray container sets it apart from the
            // simulator buttons.
            Button(
                onClick = onNavigateBack,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color.Gray)
            ) {
                Text("VOLVER")
            }
            
            // The trailing spacer keeps the back button clear of the bottom edge when the column
            // is scrolled to its end.
            Spacer(Modifier.height(24.dp))
        }
    }
}

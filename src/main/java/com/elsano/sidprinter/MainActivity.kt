/*
 * The app's main screen host. It gets the one PrinterViewModel and shows the navigation graph in a
 * Material theme, passing the data of the intent that started it (a print link, if any) and an
 * exit callback that finishes the activity.
 */
package com.elsano.sidprinter

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import com.elsano.sidprinter.ui.PrinterViewModel
import com.elsano.sidprinter.ui.navigation.AppNavigation

class MainActivity : ComponentActivity() {

    private val viewModel: PrinterViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                AppNavigation(
                    viewModel = viewModel,
                    incomingUri = intent?.data,
                    onManualExit = { finish() }
                )
            }
        }
    }
}

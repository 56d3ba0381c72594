/*
 * Builds the app's screen graph and hands one shared PrinterViewModel to every screen. Its
 * settings state decides where the app starts and whether config and diagnostics sit behind a PIN
 * check. Home reaches the other screens by route strings, and those screens return with
 * popBackStack. An incoming URI opens the preview screen first, and the caller supplies its exit
 * callback.
 */
package com.elsano.sidprinter.ui.navigation

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.elsano.sidprinter.ui.PrinterViewModel
import com.elsano.sidprinter.ui.screen.ConfigScreen
import com.elsano.sidprinter.ui.screen.DiagnosticsScreen
import com.elsano.sidprinter.ui.screen.HelpScreen
import com.elsano.sidprinter.ui.screen.HistoryScreen
import com.elsano.sidprinter.ui.screen.HomeScreen
import com.elsano.sidprinter.ui.screen.PinAuthScreen
import com.elsano.sidprinter.ui.screen.PreviewScreen
import com.elsano.sidprinter.ui.screen.WizardScreen

/**
 * The default controller is remembered across recompositions, and callers may pass their own. The
 * same onManualExit callback serves both exit hooks of the preview screen.
 */
@Composable
fun AppNavigation(
    viewModel: PrinterViewModel,
    navController: NavHostController = rememberNavController(),
    incomingUri: Uri? = null,
    onManualExit: () -> Unit = {}
) {
    // Collected as Compose state, so a settings change recomposes this graph; the click handlers
    // below read it when they run, not when they are built.
    val settings by viewModel.settingsState.collectAsState()

    // Determine start destination dynamically
    val startDest = when {
        // An incoming URI outranks everything, so a shared file opens the preview even before the
        // wizard is done.
        incomingUri != null -> "preview"
        !settings.isConfigured -> "wizard" // First-run triggers configuration wizard
        else -> "home" // Seamless startup into dashboard
    }

    NavHost(navController = navController, startDestination = startDest) {
        composable("wizard") {
            // Finishing the wizard pops it inclusively, so Back from home cannot reopen it.
            WizardScreen(
                viewModel = viewModel,
                onFinished = { navController.navigate("home") { popUpTo("wizard") { inclusive = true } } }
            )
        }
        composable("home") {
            HomeScreen(
                viewModel = viewModel,
                onNavigateToConfig = { 
                    if (settings.settingsPinLocked) {
                        // With the PIN lock on, the target rides along as an argument:
                        // pin_auth/config shows the PIN screen, which forwards to config once
                        // authorized.
                        navController.navigate("pin_auth/config")
                    } else {
                        navController.navigate("config")
                    }
                },
                onNavigateToHistory = { navController.navigate("history") },
                onNavigateToDiagnostics = {
                    if (settings.settingsPinLocked) {
                        navController.navigate("pin_auth/diagnostics")
                    } else {
                        navController.navigate("diagnostics")
                    }
                },
                onNavigateToHelp = { navController.navigate("help") }
            )
        }
        composable("pin_auth/{target}") { backStackEntry ->
            val target = backStackEntry.arguments?.getString("target") ?: "home"
            PinAuthScreen(
                viewModel = viewModel,
                onAuthorized = {
                    navController.navigate(target) {
                        // Pops the PIN route with the same target, inclusive, so the prompt is
                        // removed from the stack instead of staying under the unlocked screen.
                        popUpTo("pin_auth/$target") { inclusive = true }
                    }
                },
                onBack = { navController.popBackStack() }
            )
        }
        composable("config") {
            ConfigScreen(
                viewModel = viewModel,
                onBack = { navController.popBackStack() }
            )
        }
        composable("history") {
            HistoryScreen(
                viewModel = viewModel,
                onBack = { navController.popBackStack() }
            )
        }
        composable("diagnostics") {
            DiagnosticsScreen(
                viewModel = viewModel,
                onNavigateBack = { navController.popBackStack() }
            )
        }
        composable("help") {
            HelpScreen(
                onBack = { navController.popBackStack() }
            )
        }
        composable("preview") {
            if (incomingUri != null) {
                PreviewScreen(
                    viewModel = viewModel,
                    uri = incomingUri,
                    onCloseApp = onManualExit,
                    onManualExit = onManualExit
                )
            } else {
                // Without a URI there is nothing to preview, so the preview entry is replaced by
                // home.
                navController.navigate("home") {
                    popUpTo("preview") { inclusive = true }
                }
            }
        }
    }
}

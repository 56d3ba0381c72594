/*
 * Base of the Robolectric tests. Robolectric gives each test a new application and new files, but
 * the app's process-wide singletons (the Room database, the settings DataStore, the local server,
 * the ViewModel factory's application) would keep the previous test's, so they are dropped after
 * each test. Settings are written as the
 * app stores them, and waitFor runs the main looper while the app works on its own threads.
 */
package com.elsano.sidprinter

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.elsano.sidprinter.data.local.datastore.PrinterSettings
import com.elsano.sidprinter.data.local.datastore.PrinterSettingsRepository
import com.elsano.sidprinter.data.local.room.PrinterDatabase
import com.elsano.sidprinter.printing.network.LocalPrintServer
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.robolectric.Shadows.shadowOf

abstract class AppTest {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val dao get() = PrinterDatabase.getDatabase(app).printJobDao()

    fun settings(transform: (PrinterSettings) -> PrinterSettings) =
        runBlocking { PrinterSettingsRepository(app).updateSettings(transform) }

    fun storedSettings(): PrinterSettings = runBlocking { PrinterSettingsRepository(app).settingsFlow.first() }

    /** Runs the main looper (and its frames) until [done] holds, failing after [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Tiempo de espera agotado")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    @After
    fun dropSingletons() {
        LocalPrintServer.stop()
        PrinterDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        val delegate = Class.forName("com.elsano.sidprinter.data.local.datastore.SettingsDataStoreKt")
            .getDeclaredField("dataStore\$delegate").apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}

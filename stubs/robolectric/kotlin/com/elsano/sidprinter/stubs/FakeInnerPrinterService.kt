/*
 * Stand-in for the device's built-in printer service that printing/inner/InnerPrinterManager.kt
 * binds to (package com.sunmi.printerservice, action com.sunmi.printerservice.PrinterService):
 * counts printerInit calls, keeps the bytes of each sendRAWData and reports the result through
 * the callback. Start: `val service = FakeInnerPrinterService.install(application)` in a
 * Robolectric test, then read `service.jobs` / `service.initCount`.
 */
package com.elsano.sidprinter.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import com.sunmi.peripheral.printer.ICback
import com.sunmi.peripheral.printer.IWoyouService
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Shadows

class FakeInnerPrinterService : IWoyouService.Stub() {
    private val inits = AtomicInteger()
    private val received = CopyOnWriteArrayList<ByteArray>()

    /** What sendRAWData reports through onRunResult; set false to simulate a failed print. */
    @Volatile var reportSuccess = true

    val initCount: Int get() = inits.get()
    val jobs: List<ByteArray> get() = received.map { it.copyOf() }

    override fun printerInit(callback: ICback?) {
        inits.incrementAndGet()
        callback?.onRunResult(true)
    }

    override fun sendRAWData(data: ByteArray?, callback: ICback?) {
        received.add(data?.copyOf() ?: ByteArray(0))
        callback?.onRunResult(reportSuccess)
    }

    companion object {
        const val PACKAGE = "com.sunmi.printerservice"
        const val ACTION = "com.sunmi.printerservice.PrinterService"

        /**
         * Makes bindService for the app's intent (matched by Intent.filterEquals: package and
         * action) connect to a new fake. With [connectDirectly], onServiceConnected runs inside
         * bindService instead of being posted to the paused main looper, so a caller that blocks
         * the main thread (runBlocking) still completes.
         */
        fun install(application: Application, connectDirectly: Boolean = true): FakeInnerPrinterService {
            val service = FakeInnerPrinterService()
            val intent = Intent().setPackage(PACKAGE).setAction(ACTION)
            val shadow = Shadows.shadowOf(application)
            shadow.setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(PACKAGE, "PrinterService"), service)
            shadow.setBindServiceCallsOnServiceConnectedDirectly(connectDirectly)
            return service
        }
    }
}

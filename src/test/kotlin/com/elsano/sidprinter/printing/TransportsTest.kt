/*
 * Drives each printer transport end to end. print stores settings for one connection type, sends a
 * base64 raw link through PrintRepository.printFromUri and returns its result. Each test then
 * checks that the same bytes reached a Robolectric Bluetooth socket, a USB bulk endpoint or a fake
 * inner printer service. The two custom shadows are created by Robolectric and can't reach test
 * fields, so they record into the companion's lists, which live for the whole JVM; usbPrinter
 * clears usbSent before each USB test.
 */
package com.elsano.sidprinter.printing

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.util.Base64
import com.elsano.sidprinter.AppTest
import com.elsano.sidprinter.core.result.PrintResult
import com.elsano.sidprinter.data.local.datastore.PrinterSettings
import com.elsano.sidprinter.data.local.datastore.PrinterSettingsRepository
import com.elsano.sidprinter.data.repository.PrintRepository
import com.elsano.sidprinter.stubs.FakeInnerPrinterService
import java.util.UUID
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager

/** Each transport reached from a raw print link through PrintRepository. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TransportsTest.RecordUsb::class, TransportsTest.AskUsb::class])
class TransportsTest : AppTest() {
    private val data = byteArrayOf(0x1B, 0x40, 0x48, 0x69, 0x0A)

    /**
     * isConfigured is set before s runs, so a transform can still change it. NO_WRAP keeps the
     * base64 on one line, and Uri.encode escapes its '+', '/' and '=' so the query value decodes
     * back to the same bytes.
     */
    private fun print(s: (PrinterSettings) -> PrinterSettings): PrintResult {
        settings { s(it.copy(isConfigured = true)) }
        val b64 = Uri.encode(Base64.encodeToString(data, Base64.NO_WRAP))
        val uri = Uri.parse("sidprinter://print?type=raw&encoding=base64&data=$b64")
        return runBlocking { PrintRepository(app, dao, PrinterSettingsRepository(app)).printFromUri(uri, "test") }
    }

    /**
     * The permission, enabled adapter and bonded device are set up first. The sink is read with
     * available(), so only bytes already written when print returns count.
     */
    @Test fun bluetoothWritesToSppSocket() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(adapter).setBondedDevices(setOf(device))
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        assertEquals(PrintResult.Success, print { it.copy(connectionType = "BLUETOOTH", printerMacAddress = device.address) })
        assertArrayEquals(data, sink.readNBytes(sink.available()))
    }

    /**
     * The single configuration lists a class 3 interface before the class 7 printer interface. The
     * printer interface offers a bulk IN endpoint (0x81), an interrupt OUT (0x02) and a bulk OUT
     * (0x01). permitted sets whether the shadow UsbManager already grants access.
     */
    private fun usbPrinter(permitted: Boolean): UsbDevice {
        usbSent.clear()
        val printer = UsbInterface(0, 0, "p", 7, 1, 2)
        printer.setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(0x02, 3, 64, 0), UsbEndpoint(0x01, 2, 64, 0)))
        val config = UsbConfiguration(1, "c", 0, 0).apply { setInterfaces(arrayOf(UsbInterface(1, 0, "x", 3, 0, 0), printer)) }
        val serial = object : IUsbSerialReader.Stub() { override fun getSerial(p: String?) = "" }
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, null, null, "1.0", arrayOf(config),
            null, false, false, false, false, false).build(serial)
        shadowOf(app.getSystemService(UsbManager::class.java)!!).addOrUpdateUsbDevice(device, permitted)
        return device
    }

    @Test fun usbWritesToBulkOutEndpointOfPrinterInterface() {
        val device = usbPrinter(permitted = true)
        assertEquals(PrintResult.Success, print { it.copy(connectionType = "USB", printerUsbName = device.deviceName) })
        // These are the addresses of all transfers: exactly one, to 0x01, so the IN and interrupt
        // endpoints and the other interface were passed over.
        assertEquals(listOf(1), usbSent.map { it.first })
        assertArrayEquals(data, usbSent.single().second)
    }

    @Test fun usbAsksPermissionThroughAnIntentForThisAppOnlyThenWrites() {
        val device = usbPrinter(permitted = false)
        // printFromUri waits for the permission answer, so it runs on another thread while this
        // one pumps the main looper.
        val result = CompletableFuture.supplyAsync { print { it.copy(connectionType = "USB", printerUsbName = device.deviceName) } }
        waitFor { usbAsked.isNotEmpty() }
        // The request's intent must be addressed to this package, so the grant broadcast reaches
        // only this app.
        assertEquals(app.packageName, shadowOf(usbAsked.single()).savedIntent.`package`)
        // Sending the kept PendingIntent with the device and a granted flag plays the part of the
        // user accepting the system dialog.
        usbAsked.single().send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        waitFor { result.isDone }
        assertEquals(PrintResult.Success, result.get())
        assertArrayEquals(data, usbSent.single().second)
    }

    @Test fun innerPrinterServiceGetsInitAndBytes() {
        val service = FakeInnerPrinterService.install(app)
        assertEquals(PrintResult.Success, print { it.copy(connectionType = "INNER_PRINTER") })
        assertEquals(1, service.initCount)
        assertArrayEquals(data, service.jobs.single())
    }

    /** Records each bulk transfer with the address of the endpoint it went to. */
    @Implements(UsbDeviceConnection::class)
    class RecordUsb : ShadowUsbDeviceConnection() {
        /**
         * Returning len reports every byte as sent, and copyOf(len) keeps only the part of the
         * buffer that was transferred.
         */
        @Implementation override fun bulkTransfer(e: UsbEndpoint, b: ByteArray, len: Int, t: Int) =
            len.also { usbSent += e.address to b.copyOf(len) }
    }

    /** Keeps the permission request instead of showing the system dialog. */
    @Implements(UsbManager::class)
    class AskUsb : ShadowUsbManager() {
        /**
         * The PendingIntent is only stored; nothing answers until the test sends it.
         */
        @Implementation fun requestPermission(device: UsbDevice, pi: PendingIntent) { usbAsked += pi }
    }

    companion object {
        val usbSent = mutableListOf<Pair<Int, ByteArray>>()
        val usbAsked = mutableListOf<PendingIntent>()
    }
}

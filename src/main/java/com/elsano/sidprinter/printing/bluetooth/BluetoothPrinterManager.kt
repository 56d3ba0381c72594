package com.elsano.sidprinter.printing.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import com.elsano.sidprinter.core.logging.SanitizedLogger
import java.io.IOException
import java.util.UUID

/**
 * Gestor Bluetooth basado en el protocolo Serial Port Profile (SPP).
 * Implementa el descubrimiento de impresoras emparejadas y el envío de bytes crudos ESC/POS.
 */
object BluetoothPrinterManager {

    // UUID del perfil de comunicación serie Bluetooth (Serial Port Profile)
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    data class PairedDevice(val name: String, val address: String)

    /**
     * Obtiene el adaptador Bluetooth del dispositivo.
     */
    @SuppressLint("MissingPermission")
    fun getBluetoothAdapter(context: Context): BluetoothAdapter? {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return bluetoothManager?.adapter
    }

    /**
     * Verifica si el Bluetooth está disponible y encendido.
     */
    @SuppressLint("MissingPermission")
    fun isBluetoothEnabled(context: Context): Boolean {
        val adapter = getBluetoothAdapter(context)
        return adapter?.isEnabled ?: false
    }

    /**
     * Obtiene la lista de impresoras Bluetooth ya emparejadas (bonded) con el dispositivo.
     */
    @SuppressLint("MissingPermission")
    fun getPairedDevices(context: Context): List<PairedDevice> {
        val adapter = getBluetoothAdapter(context) ?: return emptyList()
        return try {
            adapter.bondedDevices.map { device ->
                PairedDevice(
                    name = device.name ?: "Impresora Genérica",
                    address = device.address
                )
            }
        } catch (e: Exception) {
            SanitizedLogger.e("Error obteniendo dispositivos emparejados", e)
            emptyList()
        }
    }

    /**
     * Intenta conectar a la impresora mediante una dirección MAC y enviar un paquete de datos binarios.
     */
    @SuppressLint("MissingPermission")
    fun printData(context: Context, macAddress: String, data: ByteArray): BluetoothPrintResult {
        val adapter = getBluetoothAdapter(context) ?: return BluetoothPrintResult.NoAdapter
        if (!adapter.isEnabled) return BluetoothPrintResult.BluetoothDisabled

        val device = try {
            adapter.getRemoteDevice(macAddress)
        } catch (e: Exception) {
            return BluetoothPrintResult.ConnectionError("Dirección MAC de impresora inválida")
        }

        var socket: BluetoothSocket? = null
        return try {
            SanitizedLogger.d("Conectando a impresora Bluetooth: ${device.name} ($macAddress)")
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            
            // connect es síncrono: debe llamarse desde un hilo en segundo plano
            socket.connect()
            
            // Escribir el flujo binario de bytes ESC/POS crudo a la impresora
            SanitizedLogger.d("Conexión exitosa. Enviando ${data.size} bytes...")
            val outputStream = socket.outputStream
            outputStream.write(data)
            outputStream.flush()
            
            BluetoothPrintResult.Success
        } catch (e: IOException) {
            SanitizedLogger.e("Error de comunicación/conexión con la impresora", e)
            BluetoothPrintResult.ConnectionError("No se pudo conectar a la impresora. Verifique que esté encendida y al alcance.")
        } catch (e: SecurityException) {
            SanitizedLogger.e("Falta permiso de conexión Bluetooth", e)
            BluetoothPrintResult.ConnectionError("Permiso de conexión Bluetooth denegado.")
        } finally {
            // Cerrar siempre el socket para liberar el canal para otros usos del sistema
            try {
                socket?.close()
            } catch (e: Exception) {
                // Ignorar cierres fallidos
            }
        }
    }
}

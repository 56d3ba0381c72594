package com.elsano.sidprinter.printing.bluetooth

/**
 * Resultado de una operación de impresión vía Bluetooth.
 */
sealed interface BluetoothPrintResult {
    data object Success : BluetoothPrintResult
    data object BluetoothDisabled : BluetoothPrintResult
    data object NoAdapter : BluetoothPrintResult
    data class ConnectionError(val message: String) : BluetoothPrintResult
}

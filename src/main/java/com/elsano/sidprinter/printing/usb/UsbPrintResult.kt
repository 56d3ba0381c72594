/*
 * Outcome of a USB print: Success, or Error carrying a message.
 */
package com.elsano.sidprinter.printing.usb

sealed class UsbPrintResult {
    object Success : UsbPrintResult()
    data class Error(val message: String) : UsbPrintResult()
}

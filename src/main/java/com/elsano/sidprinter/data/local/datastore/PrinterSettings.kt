/*
 * Holds every printer, print-job, download, server and settings-lock option as one immutable
 * value, and its defaults describe a setup not yet configured.
 */
package com.elsano.sidprinter.data.local.datastore

/**
 * Being a data class, it gives structural equality and copy(), so changing one option means
 * copying with that field replaced. The modes are plain strings that are not checked, and the
 * pixel width and characters per line are separate fields that paperType does not update.
 */
data class PrinterSettings(
    val isConfigured: Boolean = false,
    val paperType: String = "58mm",
    val printableWidthPx: Int = 384,
    val charactersPerLine: Int = 32,
    val autoPrint: Boolean = false,
    val requireConfirmation: Boolean = true,
    val returnToBrowser: Boolean = true,
    val cutEnabled: Boolean = true,
    val cutMode: String = "total",
    val feedLines: Int = 3,
    val copies: Int = 1,
    val pdfQuality: String = "normal",
    val ditheringMode: String = "threshold",
    val threshold: Int = 128,
    val cropMargins: Boolean = true,
    val allowedDomains: Set<String> = emptySet(),
    val apiBaseUrl: String = "",
    val requireHttps: Boolean = true,
    val notifySuccess: Boolean = false,
    val notifyErrors: Boolean = true,
    val maxRetries: Int = 3,
    val maxPdfSizeMb: Int = 10,
    val downloadTimeoutSeconds: Int = 30,
    val textEncoding: String = "CP850",
    val printerMacAddress: String = "",
    val printerName: String = "",
    val connectionType: String = "BLUETOOTH",
    val printerIpAddress: String = "",
    val printerPort: Int = 9100,
    val ktorServerEnabled: Boolean = false,
    val ktorServerPort: Int = 8080,
    val settingsPinLocked: Boolean = false,
    val settingsPinCode: String = "1234",
    val printerUsbName: String = ""
)

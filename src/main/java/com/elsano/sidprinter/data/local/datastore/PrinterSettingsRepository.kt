/*
 * Persists the printer app's settings in a Preferences DataStore, one key per field of
 * PrinterSettings. Reads go through settingsFlow, which maps each stored snapshot into a
 * PrinterSettings and fills every absent key with a hard-coded default. Writes go through
 * updateSettings, which rebuilds the current settings inside a DataStore edit transaction using
 * the same defaults, applies the caller's transform and writes every field back. Both paths share
 * the Keys object, so they must agree on key names and defaults, since a value written by one is
 * read back by the other.
 */
package com.elsano.sidprinter.data.local.datastore

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Holds no state of its own apart from the context; every read and write goes to
 * context.dataStore.
 */
class PrinterSettingsRepository(private val context: Context) {

    /**
     * Key names are the stored identity of each setting, so renaming one string makes existing
     * installs lose that value and fall back to the default. Each key's type must match the field
     * it stores, or the typed reads and writes below will not compile.
     */
    private object Keys {
        val IS_CONFIGURED = booleanPreferencesKey("is_configured")
        val PAPER_TYPE = stringPreferencesKey("paper_type")
        val PRINTABLE_WIDTH_PX = intPreferencesKey("printable_width_px")
        val CHARACTERS_PER_LINE = intPreferencesKey("characters_per_line")
        val AUTO_PRINT = booleanPreferencesKey("auto_print")
        val REQUIRE_CONFIRMATION = booleanPreferencesKey("require_confirmation")
        val RETURN_TO_BROWSER = booleanPreferencesKey("return_to_browser")
        val CUT_ENABLED = booleanPreferencesKey("cut_enabled")
        val CUT_MODE = stringPreferencesKey("cut_mode")
        val FEED_LINES = intPreferencesKey("feed_lines")
        val COPIES = intPreferencesKey("copies")
        val PDF_QUALITY = stringPreferencesKey("pdf_quality")
        val DITHERING_MODE = stringPreferencesKey("dithering_mode")
        val THRESHOLD = intPreferencesKey("threshold")
        val CROP_MARGINS = booleanPreferencesKey("crop_margins")
        /**
         * Stored as a string set, so duplicate domains collapse into one entry and their order is
         * not kept.
         */
        val ALLOWED_DOMAINS = stringSetPreferencesKey("allowed_domains")
        val API_BASE_URL = stringPreferencesKey("api_base_url")
        val REQUIRE_HTTPS = booleanPreferencesKey("require_https")
        val NOTIFY_SUCCESS = booleanPreferencesKey("notify_success")
        val NOTIFY_ERRORS = booleanPreferencesKey("notify_errors")
        val MAX_RETRIES = intPreferencesKey("max_retries")
        val MAX_PDF_SIZE_MB = intPreferencesKey("max_pdf_size_mb")
        val DOWNLOAD_TIMEOUT_SECONDS = intPreferencesKey("download_timeout_seconds")
        val TEXT_ENCODING = stringPreferencesKey("text_encoding")
        val PRINTER_MAC_ADDRESS = stringPreferencesKey("printer_mac_address")
        val PRINTER_NAME = stringPreferencesKey("printer_name")
        val CONNECTION_TYPE = stringPreferencesKey("connection_type")
        val PRINTER_IP_ADDRESS = stringPreferencesKey("printer_ip_address")
        val PRINTER_PORT = intPreferencesKey("printer_port")
        val KTOR_SERVER_ENABLED = booleanPreferencesKey("ktor_server_enabled")
        val KTOR_SERVER_PORT = intPreferencesKey("ktor_server_port")
        val SETTINGS_PIN_LOCKED = booleanPreferencesKey("settings_pin_locked")
        val SETTINGS_PIN_CODE = stringPreferencesKey("settings_pin_code")
        val PRINTER_USB_NAME = stringPreferencesKey("printer_usb_name")
    }

    /**
     * Emits a fresh PrinterSettings each time the store changes. A missing key yields the value
     * after ?:, so a new install with an empty store reads isConfigured false, paperType "58mm"
     * and printerPort 9100. These defaults are repeated in updateSettings and must change in both
     * places. Otherwise the first edit would persist a value different from what settingsFlow had
     * shown.
     */
    val settingsFlow: Flow<PrinterSettings> = context.dataStore.data.map { preferences ->
        PrinterSettings(
            isConfigured = preferences[Keys.IS_CONFIGURED] ?: false,
            paperType = preferences[Keys.PAPER_TYPE] ?: "58mm",
            printableWidthPx = preferences[Keys.PRINTABLE_WIDTH_PX] ?: 384,
            charactersPerLine = preferences[Keys.CHARACTERS_PER_LINE] ?: 32,
            autoPrint = preferences[Keys.AUTO_PRINT] ?: false,
            requireConfirmation = preferences[Keys.REQUIRE_CONFIRMATION] ?: true,
            returnToBrowser = preferences[Keys.RETURN_TO_BROWSER] ?: true,
            cutEnabled = preferences[Keys.CUT_ENABLED] ?: true,
            cutMode = preferences[Keys.CUT_MODE] ?: "total",
            feedLines = preferences[Keys.FEED_LINES] ?: 3,
            copies = preferences[Keys.COPIES] ?: 1,
            pdfQuality = preferences[Keys.PDF_QUALITY] ?: "normal",
            ditheringMode = preferences[Keys.DITHERING_MODE] ?: "threshold",
            threshold = preferences[Keys.THRESHOLD] ?: 128,
            cropMargins = preferences[Keys.CROP_MARGINS] ?: true,
            allowedDomains = preferences[Keys.ALLOWED_DOMAINS] ?: emptySet(),
            apiBaseUrl = preferences[Keys.API_BASE_URL] ?: "",
            requireHttps = preferences[Keys.REQUIRE_HTTPS] ?: true,
            notifySuccess = preferences[Keys.NOTIFY_SUCCESS] ?: false,
            notifyErrors = preferences[Keys.NOTIFY_ERRORS] ?: true,
            maxRetries = preferences[Keys.MAX_RETRIES] ?: 3,
            maxPdfSizeMb = preferences[Keys.MAX_PDF_SIZE_MB] ?: 10,
            downloadTimeoutSeconds = preferences[Keys.DOWNLOAD_TIMEOUT_SECONDS] ?: 30,
            textEncoding = preferences[Keys.TEXT_ENCODING] ?: "CP850",
            printerMacAddress = preferences[Keys.PRINTER_MAC_ADDRESS] ?: "",
            printerName = preferences[Keys.PRINTER_NAME] ?: "",
            connectionType = preferences[Keys.CONNECTION_TYPE] ?: "BLUETOOTH",
            printerIpAddress = preferences[Keys.PRINTER_IP_ADDRESS] ?: "",
            printerPort = preferences[Keys.PRINTER_PORT] ?: 9100,
            ktorServerEnabled = preferences[Keys.KTOR_SERVER_ENABLED] ?: false,
            ktorServerPort = preferences[Keys.KTOR_SERVER_PORT] ?: 8080,
            settingsPinLocked = preferences[Keys.SETTINGS_PIN_LOCKED] ?: false,
            settingsPinCode = preferences[Keys.SETTINGS_PIN_CODE] ?: "1234",
            printerUsbName = preferences[Keys.PRINTER_USB_NAME] ?: ""
        )
    }

    /**
     * Applies a read-modify-write transform to the whole settings object. The caller passes a
     * function that returns a changed PrinterSettings, and every field of its result is written
     * back, including the ones it left alone.
     */
    suspend fun updateSettings(update: (PrinterSettings) -> PrinterSettings) {
        // The current values are read from the transaction's own preferences rather than from
        // settingsFlow. This keeps the read and the write in one atomic edit, so two concurrent
        // updates run one after the other and neither loses the other's change. If update throws,
        // the edit is dropped and nothing is stored.
        context.dataStore.edit { preferences ->
            val current = PrinterSettings(
                isConfigured = preferences[Keys.IS_CONFIGURED] ?: false,
                paperType = preferences[Keys.PAPER_TYPE] ?: "58mm",
                printableWidthPx = preferences[Keys.PRINTABLE_WIDTH_PX] ?: 384,
                charactersPerLine = preferences[Keys.CHARACTERS_PER_LINE] ?: 32,
                autoPrint = preferences[Keys.AUTO_PRINT] ?: false,
                requireConfirmation = preferences[Keys.REQUIRE_CONFIRMATION] ?: true,
                returnToBrowser = preferences[Keys.RETURN_TO_BROWSER] ?: true,
                cutEnabled = preferences[Keys.CUT_ENABLED] ?: true,
                cutMode = preferences[Keys.CUT_MODE] ?: "total",
                feedLines = preferences[Keys.FEED_LINES] ?: 3,
                copies = preferences[Keys.COPIES] ?: 1,
                pdfQuality = preferences[Keys.PDF_QUALITY] ?: "normal",
                ditheringMode = preferences[Keys.DITHERING_MODE] ?: "threshold",
                threshold = preferences[Keys.THRESHOLD] ?: 128,
                cropMargins = preferences[Keys.CROP_MARGINS] ?: true,
                allowedDomains = preferences[Keys.ALLOWED_DOMAINS] ?: emptySet(),
                apiBaseUrl = preferences[Keys.API_BASE_URL] ?: "",
                requireHttps = preferences[Keys.REQUIRE_HTTPS] ?: true,
                notifySuccess = preferences[Keys.NOTIFY_SUCCESS] ?: false,
                notifyErrors = preferences[Keys.NOTIFY_ERRORS] ?: true,
                maxRetries = preferences[Keys.MAX_RETRIES] ?: 3,
                maxPdfSizeMb = preferences[Keys.MAX_PDF_SIZE_MB] ?: 10,
                downloadTimeoutSeconds = preferences[Keys.DOWNLOAD_TIMEOUT_SECONDS] ?: 30,
                textEncoding = preferences[Keys.TEXT_ENCODING] ?: "CP850",
                printerMacAddress = preferences[Keys.PRINTER_MAC_ADDRESS] ?: "",
                printerName = preferences[Keys.PRINTER_NAME] ?: "",
                connectionType = preferences[Keys.CONNECTION_TYPE] ?: "BLUETOOTH",
                printerIpAddress = preferences[Keys.PRINTER_IP_ADDRESS] ?: "",
                printerPort = preferences[Keys.PRINTER_PORT] ?: 9100,
                ktorServerEnabled = preferences[Keys.KTOR_SERVER_ENABLED] ?: false,
                ktorServerPort = preferences[Keys.KTOR_SERVER_PORT] ?: 8080,
                settingsPinLocked = preferences[Keys.SETTINGS_PIN_LOCKED] ?: false,
                settingsPinCode = preferences[Keys.SETTINGS_PIN_CODE] ?: "1234",
                printerUsbName = preferences[Keys.PRINTER_USB_NAME] ?: ""
            )
            // The transform runs inside the transaction, so it should only compute a new value. It
            // receives the defaults above for any key not yet stored.
            val updated = update(current)
            // Every key is written, not just the changed ones. After the first update all 34 keys
            // exist in the store, so a later change to a default in code no longer reaches that
            // install.
            preferences[Keys.IS_CONFIGURED] = updated.isConfigured
            preferences[Keys.PAPER_TYPE] = updated.paperType
            preferences[Keys.PRINTABLE_WIDTH_PX] = updated.printableWidthPx
            preferences[Keys.CHARACTERS_PER_LINE] = updated.charactersPerLine
            preferences[Keys.AUTO_PRINT] = updated.autoPrint
            preferences[Keys.REQUIRE_CONFIRMATION] = updated.requireConfirmation
            preferences[Keys.RETURN_TO_BROWSER] = updated.returnToBrowser
            preferences[Keys.CUT_ENABLED] = updated.cutEnabled
            preferences[Keys.CUT_MODE] = updated.cutMode
            preferences[Keys.FEED_LINES] = updated.feedLines
            preferences[Keys.COPIES] = updated.copies
            preferences[Keys.PDF_QUALITY] = updated.pdfQuality
            preferences[Keys.DITHERING_MODE] = updated.ditheringMode
            preferences[Keys.THRESHOLD] = updated.threshold
            preferences[Keys.CROP_MARGINS] = updated.cropMargins
            // An empty set is stored as an empty set rather than removing the key. Reading it back
            // gives the same empty set the default would.
            preferences[Keys.ALLOWED_DOMAINS] = updated.allowedDomains
            preferences[Keys.API_BASE_URL] = updated.apiBaseUrl
            preferences[Keys.REQUIRE_HTTPS] = updated.requireHttps
            preferences[Keys.NOTIFY_SUCCESS] = updated.notifySuccess
            preferences[Keys.NOTIFY_ERRORS] = updated.notifyErrors
            preferences[Keys.MAX_RETRIES] = updated.maxRetries
            preferences[Keys.MAX_PDF_SIZE_MB] = updated.maxPdfSizeMb
            preferences[Keys.DOWNLOAD_TIMEOUT_SECONDS] = updated.downloadTimeoutSeconds
            preferences[Keys.TEXT_ENCODING] = updated.textEncoding
            preferences[Keys.PRINTER_MAC_ADDRESS] = updated.printerMacAddress
            preferences[Keys.PRINTER_NAME] = updated.printerName
            preferences[Keys.CONNECTION_TYPE] = updated.connectionType
            preferences[Keys.PRINTER_IP_ADDRESS] = updated.printerIpAddress
            preferences[Keys.PRINTER_PORT] = updated.printerPort
            preferences[Keys.KTOR_SERVER_ENABLED] = updated.ktorServerEnabled
            preferences[Keys.KTOR_SERVER_PORT] = updated.ktorServerPort
            preferences[Keys.SETTINGS_PIN_LOCKED] = updated.settingsPinLocked
            preferences[Keys.SETTINGS_PIN_CODE] = updated.settingsPinCode
            // This write list, Keys and the two read blocks must stay in step. A field added to
            // PrinterSettings but not written here would accept changes from update that are then
            // silently dropped, and the next read would return the old stored or default value.
            preferences[Keys.PRINTER_USB_NAME] = updated.printerUsbName
        }
    }
}

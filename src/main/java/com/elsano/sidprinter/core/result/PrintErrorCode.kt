/*
 * Lists every failure a print request can report, grouped by stage: RawBT hand-off, link parsing,
 * security checks, download, PDF handling, RAW data and general conditions. Each constant maps to
 * a fixed Spanish user-facing text through spanishMessage.
 */
package com.elsano.sidprinter.core.result

enum class PrintErrorCode {
    // RawBT Errors
    RAWBT_NOT_INSTALLED,
    RAWBT_INTENT_NOT_SUPPORTED,
    RAWBT_SEND_FAILED,

    // Parsing & URL Errors
    INVALID_LINK,
    INVALID_TYPE,
    MISSING_PARAMETER,

    // Security Errors
    DOMAIN_NOT_ALLOWED,
    INSECURE_URL,

    // Download Errors
    DOWNLOAD_FAILED,
    FILE_TOO_LARGE,

    // PDF Errors
    INVALID_PDF,
    /**
     * This is kept separate from INVALID_PDF so that a well-formed but password-protected file
     * gets its own message.
     */
    PDF_PASSWORD_PROTECTED,
    PDF_RENDER_FAILED,

    // RAW Errors
    INVALID_BASE64,
    EMPTY_RAW_DATA,

    // General Errors
    PROCESSING_FAILED,
    /**
     * Per its message, this reports a request that was recognised as already processed and skipped
     * so it would not print twice.
     */
    DUPLICATE_REQUEST,
    NETWORK_UNAVAILABLE,
    CONFIGURATION_REQUIRED,
    UNKNOWN_ERROR;

    /**
     * The when has no else branch, so adding a constant without a message fails to compile. The
     * texts are hardcoded Spanish strings rather than string resources.
     */
    val spanishMessage: String
        get() = when (this) {
            RAWBT_NOT_INSTALLED -> "La aplicación RawBT no está instalada en el dispositivo."
            RAWBT_INTENT_NOT_SUPPORTED -> "La integración con RawBT no es compatible con este dispositivo."
            RAWBT_SEND_FAILED -> "Error al enviar los datos a RawBT."
            INVALID_LINK -> "El enlace de impresión no tiene un formato válido."
            INVALID_TYPE -> "El tipo de impresión solicitado no es válido."
            MISSING_PARAMETER -> "Faltan parámetros requeridos para la impresión."
            DOMAIN_NOT_ALLOWED -> "El dominio de origen no está en la lista de dominios autorizados."
            INSECURE_URL -> "La URL proporcionada no es segura. Se requiere HTTPS."
            DOWNLOAD_FAILED -> "No se pudo descargar el archivo de impresión."
            FILE_TOO_LARGE -> "El archivo de impresión supera el tamaño máximo permitido."
            INVALID_PDF -> "El archivo descargado no es un documento PDF válido."
            PDF_PASSWORD_PROTECTED -> "El documento PDF está protegido por contraseña y no se puede imprimir."
            PDF_RENDER_FAILED -> "Error al renderizar las páginas del PDF."
            INVALID_BASE64 -> "Los datos RAW proporcionados no corresponden a un Base64 válido."
            EMPTY_RAW_DATA -> "Los datos de impresión RAW están vacíos."
            PROCESSING_FAILED -> "Ocurrió un error al procesar el documento."
            DUPLICATE_REQUEST -> "La solicitud ya fue procesada y se evitó una impresión duplicada."
            NETWORK_UNAVAILABLE -> "La conexión de red no está disponible."
            CONFIGURATION_REQUIRED -> "LotiPrinter requiere configuración inicial antes de imprimir."
            UNKNOWN_ERROR -> "Ocurrió un error inesperado durante la impresión."
        }
}

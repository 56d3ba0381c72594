package com.elsano.sidprinter.printing.escpos

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset

/**
 * Constructor fluido de comandos ESC/POS.
 * Gestiona codificación de caracteres, alineaciones, negritas, tamaños de fuente y cortes.
 */
class EscPosBuilder(private val encoding: String = "") {

    private val outputStream = ByteArrayOutputStream()
    private val charset: Charset = try {
        Charset.forName(encoding)
    } catch (e: Exception) {
        Charset.forName("CP850")
    }

    /**
     * Obtiene el buffer completo de bytes generados.
     */
    fun getBytes(): ByteArray = outputStream.toByteArray()

    /**
     * Vacía el buffer de bytes generados.
     */
    fun reset(): EscPosBuilder {
        outputStream.reset()
        return this
    }

    /**
     * Inicializa la impresora y configura la tabla de códigos (comando ESC t).
     */
    fun initialize(): EscPosBuilder {
        // ESC @: reinicia la impresora
        outputStream.write(byteArrayOf(0x1B, 0x40))
        // Seleccionar Página de Códigos (ESC t n)
        val codePageByte = when (encoding.uppercase()) {
            "CP850", "CP-850" -> 2.toByte()
            "CP1252", "WINDOWS-1252" -> 16.toByte()
            "CP437", "CP-437" -> 0.toByte()
            "ISO8859-1", "ISO-8859-1" -> 17.toByte()
            "CP863" -> 4.toByte()
            "CP865" -> 5.toByte()
            "CP860" -> 3.toByte()
            else -> 2.toByte() // CP850 por defecto
        }
        outputStream.write(byteArrayOf(0x1B, 0x74, codePageByte))
        return this
    }

    /**
     * Alineación a la izquierda.
     */
    fun alignLeft(): EscPosBuilder {
        outputStream.write(byteArrayOf(0x1B, 0x61, 0))
        return this
    }

    /**
     * Alineación al centro.
     */
    fun alignCenter(): EscPosBuilder {
        outputStream.write(byteArrayOf(0x1B, 0x61, 1))
        return this
    }

    /**
     * Alineación a la derecha.
     */
    @Throws(IOException::class)
    fun alignRight(): EscPosBuilder {
        outputStream.write(byteArrayOf(0x1B, 0x61, 2))
        return this
    }

    /**
     * Establece texto en negrita.
     */
    @Throws(IOException::class)
    fun setBold(enabled: Boolean): EscPosBuilder {
        outputStream.write(byteArrayOf(0x1B, 0x45, if (enabled) 1 else 0))
        return this
    }

    /**
     * Ajusta el tamaño del caracter (GS ! n)
     * @param doubleWidth true para duplicar el ancho (x2).
     * @param doubleHeight true para duplicar el alto (x2).
     */
    fun setFontSize(doubleWidth: Boolean, doubleHeight: Boolean): EscPosBuilder {
        var size = 0x00.toByte()
        if (doubleWidth) size = (size.toInt() or 0x10).toByte()
        if (doubleHeight) size = (size.toInt() or 0x01).toByte()
        outputStream.write(byteArrayOf(0x1D, 0x21, size))
        return this
    }

    /**
     * Envía texto a la impresora con la codificación configurada (Charset).
     */
    fun text(value: String): EscPosBuilder {
        outputStream.write(value.toByteArray(charset))
        return this
    }

    /**
     * Envía texto seguido por un salto de línea.
     */
    fun line(value: String): EscPosBuilder {
        text(value)
        newLine()
        return this
    }

    /**
     * Inserta un salto de línea.
     */
    fun newLine(): EscPosBuilder {
        outputStream.write(byteArrayOf(0x0A))
        return this
    }

    /**
     * Avanza papel (N líneas vacías) usando ESC d n
     */
    fun feed(lines: Int): EscPosBuilder {
        if (lines > 0) {
            outputStream.write(byteArrayOf(0x1B, 0x64, lines.toByte()))
        }
        return this
    }

    /**
     * Comando de corte de papel (GS V m)
     * @param full true para corte completo, false para corte parcial.
     */
    fun cut(full: Boolean = true): EscPosBuilder {
        // GS V 1 para corte parcial, GS V 0 para corte completo
        outputStream.write(byteArrayOf(0x1D, 0x56, if (full) 0x00 else 0x01))
        return this
    }

    /**
     * Abre el cajón monedero.
     */
    @Throws(IOException::class)
    fun openDrawer(): EscPosBuilder {
        // ESC p m t1 t2: pulso en el pin 2 del cajón
        outputStream.write(byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte()))
        return this
    }

    /**
     * Imprime una línea separadora de guiones ajustada al ancho de papel.
     */
    fun printSeparator(widthChars: Int): EscPosBuilder {
        line("-".repeat(widthChars))
        return this
    }

    /**
     * Genera una fila de columnas de ancho fijo, recortando o rellenando cada texto.
     */
    fun printTable(cols: List<Pair<String, Int>>, widthChars: Int): EscPosBuilder {
        val row = StringBuilder()
        cols.forEach { (text, width) ->
            val paddedText = if (text.length > width) {
                text.substring(0, width)
            } else {
                text.padEnd(width)
            }
            row.append(paddedText)
        }
        line(row.toString())
        return this
    }

    /**
     * Instrucción para imprimir código QR (GS ( k).
     */
    fun printQrCode(data: String): EscPosBuilder {
        val dataBytes = data.toByteArray(Charset.forName("UTF-8"))
        val pL = (dataBytes.size + 3) % 256
        val pH = (dataBytes.size + 3) / 256

        // Almacenar datos del QR (1D 28 6B pL pH 31 50 30 [DATA])
        outputStream.write(byteArrayOf(0x1D, 0x28, 0x6B, pL.toByte(), pH.toByte(), 0x31, 0x50, 0x30))
        outputStream.write(dataBytes)

        // Tamaño del módulo (fn 167), nivel de corrección M (fn 169) e impresión del símbolo (fn 181)
        outputStream.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x06))
        outputStream.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31))
        outputStream.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30))
        return this
    }

    /**
     * Permite escribir bytes crudos o comandos personalizados directamente.
     */
    fun rawBytes(bytes: ByteArray): EscPosBuilder {
        outputStream.write(bytes)
        return this
    }
}

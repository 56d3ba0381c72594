/*
 * Pins the exact ESC/POS bytes produced by EscPosBuilder and EscPosRasterEncoder: code page
 * selection and text encoding, each formatting command, QR storage with its length field, and
 * raster bitmaps under threshold and Floyd-Steinberg dithering.
 */
package com.elsano.sidprinter.printing.escpos

import android.graphics.Bitmap
import android.graphics.Color
import com.elsano.sidprinter.AppTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EscPosTest : AppTest() {
    /**
     * Takes Ints so bytes above 0x7F, such as 0xA4 or 0xFA, can be written without casts.
     */
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test fun initializeSelectsCodePageAndTextUsesIt() {
        // An unknown encoding name falls back to the same code page number as CP850, and its text
        // below is encoded the same way.
        for ((enc, n) in listOf("CP850" to 2, "CP437" to 0, "CP1252" to 16, "nope" to 2))
            assertArrayEquals(enc, b(0x1B, 0x40, 0x1B, 0x74, n), EscPosBuilder(enc).initialize().getBytes())
        assertArrayEquals(b(0xA4), EscPosBuilder("CP850").text("ñ").getBytes())
        assertArrayEquals(b(0xA4), EscPosBuilder("nope").text("ñ").getBytes())
    }

    @Test fun commandsHaveTheirExactBytes() {
        // feed(0) adds nothing: the expected bytes go from the newline straight to the feed of 4.
        val out = EscPosBuilder().alignLeft().alignCenter().alignRight().setBold(true).setBold(false)
            .newLine().feed(0).feed(4).cut(true).cut(false).openDrawer().getBytes()
        assertArrayEquals(b(0x1B, 0x61, 0, 0x1B, 0x61, 1, 0x1B, 0x61, 2, 0x1B, 0x45, 1, 0x1B, 0x45, 0,
            0x0A, 0x1B, 0x64, 4, 0x1D, 0x56, 0, 0x1D, 0x56, 1, 0x1B, 0x70, 0, 0x19, 0xFA), out)
        val qr = EscPosBuilder().printQrCode("x".repeat(300)).getBytes()
        // The length 0x2F, 0x01 is little-endian 303: the 300 data bytes plus the three bytes 0x31
        // 0x50 0x30 before them. The three commands after the data start at offset 308.
        assertArrayEquals(b(0x1D, 0x28, 0x6B, 0x2F, 0x01, 0x31, 0x50, 0x30), qr.copyOf(8))
        assertEquals("x".repeat(300), String(qr, 8, 300))
        assertArrayEquals(b(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 6, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x31,
            0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30), qr.copyOfRange(308, qr.size))
    }

    @Test fun rasterThresholdWidthAndBands() {
        val bmp = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        bmp.setPixel(0, 0, Color.BLACK)
        bmp.setPixel(9, 0, Color.BLACK)
        for (x in 0 until 10) bmp.setPixel(x, 1, Color.rgb(100, 100, 100))
        val head = b(0x1D, 0x76, 0x30, 0, 2, 0, 2, 0)
        // A width of 10 px gives 2 bytes per row. Row 0 has pixels 0 and 9 black, giving 0x80 and
        // 0x40. Row 1 is gray 100, which is dark under threshold 128 (0xFF, 0xC0, with the six
        // padding bits white) and light under 90.
        assertArrayEquals(head + b(0x80, 0x40, 0xFF, 0xC0), EscPosRasterEncoder.encode(bmp, 128, "threshold"))
        assertArrayEquals(head + b(0x80, 0x40, 0, 0), EscPosRasterEncoder.encode(bmp, 90, "threshold"))
        val tall = Bitmap.createBitmap(8, 250, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // 250 rows come out as two bands of 200 and 50, each with its own header.
        assertArrayEquals(b(0x1D, 0x76, 0x30, 0, 1, 0, 200, 0) + ByteArray(200) + b(0x1D, 0x76, 0x30, 0, 1, 0, 50, 0) +
            ByteArray(50), EscPosRasterEncoder.encode(tall, 128, "threshold"))
        val clear = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888) // transparente: papel en blanco
        // A new bitmap is fully transparent and must encode as white paper.
        assertArrayEquals(b(0x1D, 0x76, 0x30, 0, 1, 0, 1, 0, 0), EscPosRasterEncoder.encode(clear, 128, "threshold"))
    }

    @Test fun floydSteinbergMixesMidGrayThatThresholdKeepsUniform() {
        val gray = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(128, 128, 128)) }
        // drop(8) removes the header, since 16x16 fits in one band. Gray 128 sits at the
        // threshold, so either uniform result is accepted.
        val plain = EscPosRasterEncoder.encode(gray, 128, "threshold").drop(8)
        assertTrue(plain.all { it == plain[0] } && (plain[0] == 0.toByte() || plain[0] == 0xFF.toByte()))
        val fs = EscPosRasterEncoder.encode(gray, 128, "floyd-steinberg").drop(8)
        assertTrue(fs.any { it != 0.toByte() } && fs.any { it != 0xFF.toByte() })
    }
}

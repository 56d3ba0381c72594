/*
 * Stand-in for the pdfium-backed android.graphics.pdf.PdfRenderer and PdfRenderer.Page, which
 * render nothing under Robolectric: these Robolectric shadows hand the work to Apache PDFBox, so
 * printing/pdf/PdfValidator.kt and PdfRendererService.kt run unchanged. Only the members those
 * callers reach are shadowed (API 35 bytecode: the PdfRenderer(ParcelFileDescriptor) constructor,
 * getPageCount, openPage, close; Page's constructor, getIndex, getWidth, getHeight,
 * render(Bitmap, Rect, Matrix, int), close), plus the private doClose both classes' finalizers
 * call. Register both through robolectric.properties: shadows=
 * com.elsano.sidprinter.stubs.ShadowPdfRenderer,com.elsano.sidprinter.stubs.ShadowPdfRendererPage
 */
package com.elsano.sidprinter.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.Color
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.rendering.RenderDestination
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var realRenderer: PdfRenderer
    private var input: ParcelFileDescriptor? = null
    internal var document: PDDocument? = null
        private set
    internal val renderer by lazy { PDFRenderer(checkOpen()) }

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor?) {
        if (input == null) throw NullPointerException("File descriptor cannot be null!")
        this.input = input
        try {
            document = PDDocument.load(readAll(input))
        } catch (e: Throwable) {
            doClose() // as the platform does, the input is released when opening fails
            throw when (e) {
                is InvalidPasswordException -> SecurityException("password required or incorrect password")
                is IOException -> IOException("file not in PDF format or corrupted", e)
                is RuntimeException -> IOException("file not in PDF format or corrupted", e)
                else -> e
            }
        }
    }

    /** Reads the whole file with positional reads, leaving the descriptor open and its offset as is. */
    private fun readAll(pfd: ParcelFileDescriptor): ByteArray {
        val channel = FileInputStream(pfd.fileDescriptor).channel // not closed: that would close the fd
        val buffer = ByteBuffer.allocate(Math.toIntExact(channel.size()))
        while (buffer.hasRemaining() && channel.read(buffer, buffer.position().toLong()) >= 0) Unit
        return buffer.array().copyOf(buffer.position())
    }

    internal fun checkOpen(): PDDocument = document ?: throw IllegalStateException("Document already closed")

    @Implementation
    protected fun getPageCount(): Int = checkOpen().numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        if (index < 0 || index >= checkOpen().numberOfPages) throw IllegalArgumentException("Invalid page index")
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    protected fun close() {
        checkOpen()
        doClose()
    }

    @Implementation
    protected fun doClose() {
        try { document?.close() } catch (e: IOException) {}
        document = null
        // The renderer owns the descriptor, as on a device. Under Robolectric on JDK 17+ closing
        // one throws unless java.base/java.io is opened to it; that must not fail close().
        try { input?.close() } catch (e: Exception) {}
        input = null
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var owner: ShadowPdfRenderer
    private var index = 0
    private var width = 0
    private var height = 0
    private var closed = false

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        owner = Shadow.extract(renderer)
        this.index = index
        val page = owner.checkOpen().getPage(index)
        val box = page.cropBox // the visible page; the media box unless a crop box narrows it
        val turned = Math.floorMod(page.rotation, 180) == 90
        width = (if (turned) box.height else box.width).toInt()
        height = (if (turned) box.width else box.height).toInt()
    }

    @Implementation protected fun getIndex(): Int = index
    @Implementation protected fun getWidth(): Int = width
    @Implementation protected fun getHeight(): Int = height

    /**
     * Draws the page over the bitmap's current content (like pdfium, it paints no background).
     * With no transform the page is stretched to fill [destClip], or the whole bitmap.
     */
    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        checkOpen()
        if (destination.config != Bitmap.Config.ARGB_8888) throw IllegalArgumentException("Unsupported pixel format")
        if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT) {
            throw IllegalArgumentException("Unsupported render mode")
        }
        val w = destination.width
        val h = destination.height
        val clip = destClip ?: Rect(0, 0, w, h)
        if (clip.left < 0 || clip.top < 0 || clip.right > w || clip.bottom > h || clip.isEmpty) {
            throw IllegalArgumentException("destBounds not in destination")
        }
        val pageImage = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = pageImage.createGraphics()
        try {
            g.background = Color(0, 0, 0, 0) // PDFBox clears the page area with this: keep it transparent
            var scaleX = 1f
            var scaleY = 1f
            if (transform == null) {
                g.translate(clip.left, clip.top)
                scaleX = clip.width().toFloat() / width
                scaleY = clip.height().toFloat() / height
            } else {
                val v = FloatArray(9).also { transform.getValues(it) }
                g.transform(AffineTransform(v[0], v[3], v[1], v[4], v[2], v[5]))
            }
            val target = if (renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT) RenderDestination.PRINT else RenderDestination.VIEW
            owner.renderer.renderPageToGraphics(index, g, scaleX, scaleY, target)
        } finally {
            g.dispose()
        }
        // Composite the page over what the bitmap holds, inside the clip (PDFBox resets the
        // Graphics2D clip itself); both sides use unpremultiplied ARGB ints.
        val pixels = IntArray(w * h)
        destination.getPixels(pixels, 0, w, 0, 0, w, h)
        val canvas = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        canvas.setRGB(0, 0, w, h, pixels, 0, w)
        canvas.createGraphics().apply { clipRect(clip.left, clip.top, clip.width(), clip.height()); drawImage(pageImage, 0, 0, null); dispose() }
        canvas.getRGB(0, 0, w, h, pixels, 0, w)
        destination.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    private fun checkOpen() {
        owner.checkOpen()
        if (closed) throw IllegalStateException("Already closed")
    }

    @Implementation
    protected fun close() {
        checkOpen()
        closed = true
    }

    @Implementation
    protected fun doClose() {
        closed = true
    }
}

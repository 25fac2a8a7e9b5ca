/*
 * Stand-in for Android's PDF renderer, which Robolectric lacks: each page keeps the text drawn on
 * it, and the document is written as that text, a line per drawText and a form feed after a page.
 */
package store.tastyplay.servicedesk.stubs

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject private lateinit var real: PdfDocument
    private val text = StringBuilder()

    @Implementation protected fun nativeCreateDocument(): Long = 1

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        val canvas = Shadow.extract<ShadowCanvas>(page.canvas)
        repeat(canvas.textHistoryCount) { text.append(canvas.getDrawnTextEvent(it).text).append('\n') }
        text.append('\u000c')
        reflector(Real::class.java, real).finishPage(page)
    }

    @Implementation
    protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) = out.write(text.toString().toByteArray())

    @ForType(PdfDocument::class)
    interface Real {
        @Direct fun finishPage(page: PdfDocument.Page)
    }

    companion object {
        @JvmStatic @Implementation
        protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long =
            ReflectionHelpers.callInstanceMethod(Canvas(), "getNativeCanvasWrapper")
    }
}

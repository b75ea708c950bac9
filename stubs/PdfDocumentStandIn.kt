// Stands in for PdfDocument's native part, which Robolectric lacks: a shadow (registered in robolectric.properties)
// whose page canvas draws into a bitmap, written as a one-page PDF holding that bitmap as one image.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Unlike the real PdfDocument, startPage here skips the checks for a closed document or an
 * unfinished page, and each call replaces the single bitmap, so only the last page started is
 * written.
 */
@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    @RealObject private lateinit var document: PdfDocument
    private lateinit var bitmap: Bitmap

    /** Any non-zero handle: the document is open. */
    @Implementation
    fun nativeCreateDocument(): Long = 1

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val page = ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(bitmap)),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info))
        ReflectionHelpers.setField(document, "mCurrentPage", page)
        return page
    }

    /**
     * The handle and chunk buffer are ignored: the whole file is built in memory and then written
     * to out in one go.
     */
    @Implementation
    fun nativeWriteTo(handle: Long, out: OutputStream, chunk: ByteArray) {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height).also { bitmap.getPixels(it, 0, width, 0, 0, width, height) }
        val image = ByteArrayOutputStream().also { bytes ->
            DeflaterOutputStream(bytes).use { rgb -> pixels.forEach { rgb.write(it shr 16); rgb.write(it shr 8); rgb.write(it) } }
        }.toByteArray()
        val content = "q $width 0 0 $height 0 0 cm /Im0 Do Q".toByteArray()
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(body: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            pdf.write("${offsets.size} 0 obj\n$body".toByteArray())
            if (stream != null) pdf.write("\nstream\n".toByteArray() + stream + "\nendstream".toByteArray())
            pdf.write("\nendobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n".toByteArray())
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [3 0 R] /Count 1 >>")
        obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $width $height] /Resources << /XObject << /Im0 5 0 R >> >> /Contents 4 0 R >>")
        obj("<< /Length ${content.size} >>", content)
        obj("<< /Type /XObject /Subtype /Image /Width $width /Height $height /ColorSpace /DeviceRGB /BitsPerComponent 8" +
            " /Filter /FlateDecode /Length ${image.size} >>", image)
        val xref = pdf.size()
        pdf.write(("xref\n0 6\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
            "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray())
        pdf.writeTo(out)
    }
}

/*
 * Writes a minimal PDF 1.4 by hand, with one JPEG-filled page per decodable input image, and
 * stores it through the file IO processor. Images flow from page files or URIs into bitmaps, then
 * into JPEG bytes and into an in-memory PDF. That PDF is then written to the document's file,
 * encrypted when a key is set. Object numbers follow from the order in which objects are written,
 * so the catalog, the page tree and each page's three objects must be emitted in exactly that
 * order.
 */
package io.gallero.sdk.docprocessing.compose

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.gallero.sdk.entity.Document
import io.gallero.sdk.persistence.DocumentStoreStrategy
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageFileStorage
import io.gallero.sdk.persistence.PageFileStorage.PageFileType
import io.gallero.sdk.persistence.fileio.FileIOProcessor
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/**
 * Composes a PDF without text: one page per input image, each page the image as a JPEG, one image
 * pixel to one point. Missing or undecodable images are skipped.
 */
class SimpleComposer(
        private val documentStoreStrategy: DocumentStoreStrategy,
        private val pageFileStorage: PageFileStorage,
        private val fileIOProcessor: FileIOProcessor
) {

    /**
     * An empty or fully skipped input still writes a valid PDF with an empty Kids array and Count
     * 0; a file that fails to decrypt throws IOException from the processor rather than being
     * skipped.
     */
    @Throws(IOException::class)
    fun composeDocument(document: Document, input: PdfRendererInput) {
        // A sequence, so that each bitmap is compressed and recycled before the next one is decoded.
        val bitmaps = when (input) {
            is PdfRendererPagesInput -> input.pages.asSequence().map { pageImageFile(it) }
                    .filter { it.exists() }
                    .map { pageFileStorage.getImage(it) }
            is PdfRendererUriInput -> input.uris.asSequence().filter { File(it.path!!).exists() }
                    .map { if (input.encrypted) fileIOProcessor.readImage(it) else BitmapFactory.decodeFile(it.path) }
        }
        // filterNotNull drops images that BitmapFactory cannot decode, which return null, and
        // toList drives the lazy sequence one bitmap at a time.
        val images = bitmaps.filterNotNull().map { toJpeg(it) }.toList()
        // The document folder is created first because File.writeBytes does not create missing
        // parent directories.
        documentStoreStrategy.getDocumentDir(document.id).mkdirs()
        // With a key the stored file starts with the IV, not "%PDF", so only the processor's read
        // gives back a usable PDF.
        fileIOProcessor.write(writePdf(images), documentStoreStrategy.getDocumentFile(document.id, document.name))
    }

    // The DOCUMENT image when it exists, else the ORIGINAL one, as the OCR takes them.
    private fun pageImageFile(page: Page): File =
            File(pageFileStorage.getImageURI(page.pageId, PageFileType.DOCUMENT).path!!).takeIf { it.exists() }
                    ?: File(pageFileStorage.getImageURI(page.pageId, PageFileType.ORIGINAL).path!!)

    /**
     * Keeps the size apart from the bitmap, because toJpeg recycles the bitmap before writePdf
     * needs its width and height.
     */
    private class JpegImage(val width: Int, val height: Int, val bytes: ByteArray)

    private fun toJpeg(bitmap: Bitmap): JpegImage {
        // JPEG quality is JPEG_QUALITY, 90, and the bytes are later embedded unchanged under
        // DCTDecode.
        val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        // After recycle the bitmap must not be touched again; only the returned JpegImage carries
        // the data onward.
        return JpegImage(bitmap.width, bitmap.height, jpeg.toByteArray()).also { bitmap.recycle() }
    }

    private fun writePdf(images: List<JpegImage>): ByteArray {
        val out = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        // Records each object's byte offset for the xref table; the object number is the list size
        // after adding, so objects are numbered from 1 in call order.
        fun writeObject(dictionary: String, stream: ByteArray? = null) {
            offsets.add(out.size())
            out.write("${offsets.size} 0 obj\n$dictionary\n".toByteArray())
            if (stream != null) {
                out.write("stream\n".toByteArray())
                out.write(stream)
                out.write("\nendstream\n".toByteArray())
            }
            out.write("endobj\n".toByteArray())
        }

        out.write("%PDF-1.4\n".toByteArray())
        // Objects 1 and 2 are the catalog and the page tree; each image then takes three: its page,
        // the page's content and the image itself.
        writeObject("<< /Type /Catalog /Pages 2 0 R >>")
        // Page objects sit at 3, 6, 9…; for two images Kids becomes "3 0 R 6 0 R".
        val kids = images.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }
        writeObject("<< /Type /Pages /Kids [$kids] /Count ${images.size} >>")
        images.forEachIndexed { index, image ->
            val pageObject = 3 + 3 * index
            val width = image.width
            val height = image.height
            // The MediaBox equals the pixel size in points, so a 900×200 image gives a 900×200
            // page.
            writeObject("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $width $height] " +
                    "/Resources << /XObject << /Im0 ${pageObject + 2} 0 R >> >> /Contents ${pageObject + 1} 0 R >>")
            // The cm matrix scales the unit-square image to the full page before drawing Im0.
            val content = "q $width 0 0 $height 0 0 cm /Im0 Do Q".toByteArray()
            writeObject("<< /Length ${content.size} >>", content)
            // DeviceRGB with 8 bits per component describes the decoded JPEG; Length must be the
            // exact byte count of the embedded stream.
            writeObject("<< /Type /XObject /Subtype /Image /Width $width /Height $height /ColorSpace /DeviceRGB " +
                    "/BitsPerComponent 8 /Filter /DCTDecode /Length ${image.bytes.size} >>", image.bytes)
        }
        // startxref must point at the byte where "xref" begins, taken before it is written.
        val xrefOffset = out.size()
        // Entry 0 is the free-list head, so the count is objects + 1; two images give 8 objects
        // and "0 9". Every entry, like this one, is exactly 20 bytes.
        val xref = StringBuilder("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        // Each offset is zero-padded to ten digits, keeping every in-use entry at 20 bytes as
        // well.
        offsets.forEach { xref.append(String.format("%010d 00000 n \n", it)) }
        xref.append("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xrefOffset\n%%EOF\n")
        out.write(xref.toString().toByteArray())
        return out.toByteArray()
    }

    private companion object {
        const val JPEG_QUALITY = 90
    }
}

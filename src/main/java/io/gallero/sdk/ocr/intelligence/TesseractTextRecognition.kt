/*
 * Builds TextRecognizer instances and runs no recognition itself; the work happens later, when
 * recognize is called on the performer it wraps. The two PDF factories use the sandwiching
 * performer with the document, the renderer and the plain composer. The other three factories use
 * the simple performer with the blob store, the page storage, the file processor and the
 * binarizer. Both kinds receive the same licence manager and settings. Null arguments are settled
 * here: missing URIs become an empty list, while a null document or bitmap fails at once.
 */
package io.gallero.sdk.ocr.intelligence

import android.graphics.Bitmap
import android.net.Uri

import io.gallero.sap.SapManager
import io.gallero.sdk.docprocessing.compose.SimpleComposer
import io.gallero.sdk.entity.Document
import io.gallero.sdk.entity.Language
import io.gallero.sdk.ocr.process.TextRecognition
import io.gallero.sdk.ocr.process.TextRecognizer
import io.gallero.sdk.persistence.BlobStoreStrategy
import io.gallero.sdk.persistence.DocumentStoreStrategy
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageFileStorage
import io.gallero.sdk.persistence.fileio.FileIOProcessor

/**
 * The PDF factories return recognizers backed by SandwichingPdfOcrPerformer, the others by
 * SimpleOcrPerformer.
 */
class TesseractTextRecognition(
        private val sapManager: SapManager,
        private val blobStoreStrategy: BlobStoreStrategy,
        private val documentStoreStrategy: DocumentStoreStrategy,
        private val pageFileStorage: PageFileStorage,
        private val fileIOProcessor: FileIOProcessor,
        private val pdfRenderer: OcrPdfRenderer,
        private val simpleComposer: SimpleComposer,
        private val bitmapBinarizer: OcrPdfRenderer.BitmapBinarizer,
        private val ocrSettings: OcrSettings
) : TextRecognition {

    /**
     * Languages stay nullable on this path, and the performer receives both the OCR renderer and
     * the plain composer.
     */
    private fun sandwiching(document: Document, languages: Set<Language>?, ocrInput: OcrInput) = TextRecognizer(
            SandwichingPdfOcrPerformer(sapManager, pdfRenderer, languages, documentStoreStrategy, simpleComposer, ocrSettings, document, ocrInput))

    /**
     * A null language set becomes an empty set here, so the simple performer never sees null.
     */
    private fun simple(languages: Set<Language>?, ocrInput: OcrInput) = TextRecognizer(
            SimpleOcrPerformer(sapManager, languages.orEmpty(), blobStoreStrategy, pageFileStorage, fileIOProcessor, ocrSettings, bitmapBinarizer, ocrInput))

    override fun withPDF(document: Document, pages: List<Page>, languages: Set<Language>): TextRecognizer =
            sandwiching(document, languages, OcrPagesInput(pages))

    /**
     * requireNotNull throws IllegalArgumentException while the recognizer is being built, before
     * any file is touched.
     */
    override fun withPDF(document: Document?, uris: List<Uri>?, sourceFilesEncrypted: Boolean, languages: Set<Language>?): TextRecognizer =
            sandwiching(requireNotNull(document), languages, OcrUrisInput(uris.orEmpty(), sourceFilesEncrypted))

    override fun withoutPDF(pages: List<Page>, languages: Set<Language>): TextRecognizer =
            simple(languages, OcrPagesInput(pages))

    /**
     * A null URI list becomes an empty list, which yields a recognizer with nothing to read.
     */
    override fun withoutPDF(uris: List<Uri>?, sourceFilesEncrypted: Boolean, languages: Set<Language>?): TextRecognizer =
            simple(languages, OcrUrisInput(uris.orEmpty(), sourceFilesEncrypted))

    /**
     * A null bitmap fails immediately with IllegalArgumentException rather than during recognize.
     */
    override fun onBitmap(bitmap: Bitmap?, languages: Set<Language>?): TextRecognizer =
            simple(languages, OcrBitmapInput(requireNotNull(bitmap)))
}

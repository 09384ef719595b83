/*
 * Builds one shared set of storage, encryption, binarizer and PDF components from a context and an
 * optional AES key. It hands that set to every OCR recognizer it creates. The fields are
 * initialised in declaration order, so fileIOProcessor exists before the page storage, the
 * renderer and the composer that take it. Every file that these components read or write goes
 * through that one processor, so a single key governs pages, sources and PDFs alike.
 */
package io.gallero.sdk

import android.content.Context
import io.gallero.sap.SapManager
import io.gallero.sdk.blob.BlobManager
import io.gallero.sdk.docprocessing.compose.ComposerCache
import io.gallero.sdk.docprocessing.compose.SimpleComposer
import io.gallero.sdk.ocr.GalleroOpticalCharacterRecognizer
import io.gallero.sdk.ocr.OpticalCharacterRecognizer
import io.gallero.sdk.ocr.intelligence.OcrPdfRenderer
import io.gallero.sdk.ocr.intelligence.OcrSettings
import io.gallero.sdk.ocr.intelligence.TesseractTextRecognition
import io.gallero.sdk.ocr.intelligence.ThresholdBitmapBinarizer
import io.gallero.sdk.persistence.BlobStoreStrategy
import io.gallero.sdk.persistence.DocumentStoreStrategy
import io.gallero.sdk.persistence.PageFileStorage
import io.gallero.sdk.persistence.fileio.FileIOProcessor
import javax.crypto.SecretKey

/**
 * The entry of the SDK. With an AES key, page images, source images marked encrypted and the
 * PDFs are read and written encrypted.
 */
class GalleroSDK internal constructor(private val context: Context, key: SecretKey?, private val sapManager: SapManager) {

    /**
     * Java callers get an overload without the key; a null key leaves every file plain, and the
     * licence manager is a default SapManager, while tests reach the internal constructor to pass
     * their own.
     */
    @JvmOverloads
    constructor(context: Context, key: SecretKey? = null) : this(context, key, SapManager())

    /**
     * With a null key this processor reads and writes bytes unchanged; otherwise it prefixes a
     * random IV and encrypts with AES.
     */
    private val fileIOProcessor = FileIOProcessor(key)
    private val blobStoreStrategy = BlobStoreStrategy(context)
    private val documentStoreStrategy = DocumentStoreStrategy(context)
    private val pageFileStorage = PageFileStorage(context, fileIOProcessor)
    private val bitmapBinarizer = ThresholdBitmapBinarizer()
    /**
     * The renderer gets its own composer cache folder under the context's cache dir, besides the
     * shared components.
     */
    private val pdfRenderer = OcrPdfRenderer(documentStoreStrategy, pageFileStorage, blobStoreStrategy,
            bitmapBinarizer, fileIOProcessor, ComposerCache(context))
    private val simpleComposer = SimpleComposer(documentStoreStrategy, pageFileStorage, fileIOProcessor)
    private val blobManager = BlobManager(blobStoreStrategy)

    /**
     * Each call builds a new TesseractTextRecognition with the given settings and the shared
     * components; the default is whatever an empty OcrSettings builder produces.
     */
    @JvmOverloads
    fun createOcrRecognizer(ocrSettings: OcrSettings = OcrSettings.Builder().build()): OpticalCharacterRecognizer =
            GalleroOpticalCharacterRecognizer(context, TesseractTextRecognition(sapManager, blobStoreStrategy,
                    documentStoreStrategy, pageFileStorage, fileIOProcessor, pdfRenderer, simpleComposer,
                    bitmapBinarizer, ocrSettings), blobManager)
}

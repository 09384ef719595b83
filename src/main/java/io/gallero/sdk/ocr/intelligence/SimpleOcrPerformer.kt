/*
 * Runs Tesseract directly on a bitmap, on stored pages or on file URIs, and returns per-page text
 * with paragraph, line and word blocks; no PDF is produced. recognize checks the license, then
 * startOcr builds one TessBaseAPI for the configured languages and dispatches on the input type.
 * Each recognizer ends that API in a finally block, so an API instance serves exactly one run.
 * When enabled in the settings, binarization happens before each image reaches Tesseract. The
 * result wraps a new Document and no file.
 */
package io.gallero.sdk.ocr.intelligence

import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import android.text.TextUtils

import com.googlecode.leptonica.android.Pix
import com.googlecode.tesseract.android.ResultIterator
import com.googlecode.tesseract.android.TessBaseAPI

import io.gallero.sap.SapManager
import io.gallero.sap.SdkFeature
import io.gallero.sdk.entity.Document
import io.gallero.sdk.entity.Language
import io.gallero.sdk.exceptions.imageprocessing.BitmapAccessException
import io.gallero.sdk.ocr.process.OcrPerformer
import io.gallero.sdk.ocr.process.OcrResult
import io.gallero.sdk.ocr.process.OcrResultBlock
import io.gallero.sdk.persistence.BlobStoreStrategy
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageFileStorage
import io.gallero.sdk.persistence.fileio.FileIOProcessor
import io.gallero.sdk.util.log.LoggerProvider

import java.io.File
import java.io.IOException

class SimpleOcrPerformer(
        private val sapManager: SapManager,
        private val languages: Set<Language>,
        private val blobStoreStrategy: BlobStoreStrategy,
        private val pageFileStorage: PageFileStorage,
        private val fileIOProcessor: FileIOProcessor,
        private val ocrSettings: OcrSettings,
        private val bitmapBinarizer: OcrPdfRenderer.BitmapBinarizer,
        private val input: OcrInput
    ) : OcrPerformer {

    private val logger = LoggerProvider.getLogger()

    private fun logElapsedTime(ocrStartedMillis: Long) {
        val ocrDuration = SystemClock.elapsedRealtime() - ocrStartedMillis
        logger.d("OCR", "Ocr total: ${ocrDuration / 1000f} sec")
    }

    private fun startOcr(ocrInput: OcrInput, languages: Set<Language>): OcrResult {
        logger.d("OCR", "Starting OCR with languages: $languages")

        return recognizeInput(ocrInput, languages)
    }

    private fun recognizeInput(ocrInput: OcrInput, languages: Set<Language>): OcrResult {
        // Language codes are joined with "+" in createTessApi; for example, codes "eng" and "deu"
        // become "eng+deu".
        val tessBaseApi = createTessApi(Language.languageCodes(languages))

        val ocrPages = when(ocrInput) {
            is OcrBitmapInput -> recognizeBitmap(ocrInput, tessBaseApi)
            is OcrPagesInput -> recognizePages(ocrInput, tessBaseApi)
            is OcrUrisInput -> recognizeUris(ocrInput, tessBaseApi)
        }

        return OcrResult(Document(), null, ocrPages)
    }

    /**
     * A page whose resolved image file does not exist is skipped without error. The result can
     * therefore be shorter than the input, and list positions need not match page order indices. A
     * file that exists but cannot be decoded throws BitmapAccessException.
     */
    private fun recognizePages(ocrInput: OcrPagesInput, tessApi: TessBaseAPI): List<OcrResult.OCRPage> {
        val ocrPages = arrayListOf<OcrResult.OCRPage>()
        try {
            ocrInput.pages.forEach { page ->
                val imageFile = resolvePageFile(page)
                if (imageFile.exists()) {
                    val bitmap = pageFileStorage.getImage(imageFile)
                            ?: throw BitmapAccessException("Cannot decode an image for PDF page.")

                    if (ocrSettings.binarizeImage) {
                        tessApi.setImage(bitmapBinarizer.binarizeBitmap(bitmap, true))
                    } else {
                        tessApi.setImage(bitmap)
                    }
                    bitmap.recycle()
                    ocrPages.add(readPageResult(tessApi))
                }
            }
        } finally {
            tessApi.end()
        }

        return ocrPages
    }

    /**
     * Each URI is treated as a local file path. Encrypted input is decoded through
     * fileIOProcessor, and anything else through BitmapFactory. A missing file is skipped. A
     * decode failure throws IOException, which recognize catches and logs, returning the empty
     * result.
     */
    private fun recognizeUris(ocrInput: OcrUrisInput, tessApi: TessBaseAPI): List<OcrResult.OCRPage> {
        val ocrPages = arrayListOf<OcrResult.OCRPage>()
        try {
            ocrInput.uris.forEach { uri ->
                val imageFile = File(uri.path)
                if (imageFile.exists()) {
                    val bitmap = if (ocrInput.encryptedInput) {
                        fileIOProcessor.readImage(uri) ?: throw IOException("Cannot decode an image for PDF page.")
                    } else {
                        BitmapFactory.decodeFile(uri.path) ?: throw IOException("Cannot decode an image for PDF page.")
                    }
                    if (ocrSettings.binarizeImage) {
                        tessApi.setImage(bitmapBinarizer.binarizeBitmap(bitmap, true))
                    } else {
                        tessApi.setImage(bitmap)
                    }
                    bitmap.recycle()
                    ocrPages.add(readPageResult(tessApi))
                }
            }
        } finally {
            tessApi.end()
        }

        return ocrPages
    }

    /**
     * Passes false as the binarizer's second argument, where the page and URI paths pass true. The
     * caller's bitmap is not recycled here.
     */
    private fun recognizeBitmap(ocrBitmapInput: OcrBitmapInput, tessApi: TessBaseAPI): List<OcrResult.OCRPage> {
        try {

            if (ocrSettings.binarizeImage) {
                tessApi.setImage(bitmapBinarizer.binarizeBitmap(ocrBitmapInput.bitmap, false))
            } else {
                tessApi.setImage(ocrBitmapInput.bitmap)
            }
            return listOf(readPageResult(tessApi))
        } finally {
            tessApi.end()
        }
    }

    /**
     * Reads the full-page text, then makes three passes over the same recognition at paragraph,
     * line and word level.
     */
    private fun readPageResult(tessApi: TessBaseAPI) =
        OcrResult.OCRPage(
            tessApi.utF8Text,
            readBlocks(tessApi, TessBaseAPI.PageIteratorLevel.RIL_PARA, OcrResultBlock.OcrResultBlockType.PARAGRAPH),
            readBlocks(tessApi, TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE, OcrResultBlock.OcrResultBlockType.LINE),
            readBlocks(tessApi, TessBaseAPI.PageIteratorLevel.RIL_WORD, OcrResultBlock.OcrResultBlockType.WORD)
        )

    /**
     * The first block is read right after begin, before any call to next, so the list always has
     * at least one entry. A page with no text yields one block with text "". The iterator and the
     * thresholded image are released after the loop.
     */
    private fun readBlocks(tessApi: TessBaseAPI, pageIteratorLevel: Int, blockType: OcrResultBlock.OcrResultBlockType): List<OcrResultBlock> {
        val ocrBlocks = arrayListOf<OcrResultBlock>()

        val pageImage = tessApi.thresholdedImage
        val pageIterator = tessApi.resultIterator
        pageIterator.begin()
        ocrBlocks.add(readBlock(pageIterator, pageIteratorLevel, pageImage, blockType))
        while (pageIterator.next(pageIteratorLevel)) {
            ocrBlocks.add(readBlock(pageIterator, pageIteratorLevel, pageImage, blockType))
        }
        pageIterator.delete()
        pageImage?.recycle()

        return ocrBlocks
    }

    /**
     * Both boxes stay empty unless the iterator returns exactly four coordinates.
     */
    private fun readBlock(pageIterator: ResultIterator, pageIteratorLevel: Int, pageImage: Pix?, blockType: OcrResultBlock.OcrResultBlockType): OcrResultBlock {
        val pageText = pageIterator.getUTF8Text(pageIteratorLevel) ?: ""
        val boundingBoxInts = pageIterator.getBoundingBox(pageIteratorLevel)
        //  x1,y1,x2,y2
        //leftX, topY, rightX, bottomY
        var relativeBoundingBox = RectF()
        var bounds = Rect()
        if (boundingBoxInts.size == 4) {
            bounds = Rect(boundingBoxInts[0], boundingBoxInts[1], boundingBoxInts[2], boundingBoxInts[3])

            // Scaled to the 0..1 range by the thresholded image size; left 150 on a 600 px wide
            // image gives 0.25. With no image, relativeBoundingBox stays an empty RectF.
            relativeBoundingBox = pageImage?.let { image ->
                RectF(boundingBoxInts[0].toFloat() / image.width,
                        boundingBoxInts[1].toFloat() / image.height,
                        boundingBoxInts[2].toFloat() / image.width,
                        boundingBoxInts[3].toFloat() / image.height)
            } ?: relativeBoundingBox
        }
        // Confidence is taken at the same iterator level as the text and box.
        val confidence = pageIterator.confidence(pageIteratorLevel)
        return OcrResultBlock(pageText,
                relativeBoundingBox,
                bounds,
                confidence,
                blockType
        )
    }

    /**
     * The DOCUMENT image is preferred. Otherwise the ORIGINAL path is returned even if that file
     * is missing, which leaves the exists check to the caller.
     */
    private fun resolvePageFile(page: Page): File {
        val documentFile = File(pageFileStorage.getImageURI(page.pageId, PageFileStorage.PageFileType.DOCUMENT).path)
        val originalFile = File(pageFileStorage.getImageURI(page.pageId, PageFileStorage.PageFileType.ORIGINAL).path)
        return if (documentFile.exists()) documentFile else originalFile
    }

    /**
     * The tessdata directory comes from the blob store. PSM_AUTO_OSD selects automatic page
     * segmentation with orientation and script detection.
     */
    private fun createTessApi(languageCodes: List<String>): TessBaseAPI {
        return TessBaseAPI().apply {
            init(blobStoreStrategy.ocrDataDirectory.toString(), TextUtils.join("+", languageCodes))
            pageSegMode = TessBaseAPI.PageSegMode.PSM_AUTO_OSD
        }
    }

    /**
     * Only IOException is caught here and turned into an empty result; other exceptions propagate
     * to the caller.
     */
    override fun recognize(): OcrResult {
        var ocrResult = OcrResult(null, null, emptyList())
        if (!sapManager.checkLicenseStatus(SdkFeature.OCR)) {
            return ocrResult
        }

        val ocrStart = SystemClock.elapsedRealtime()

        try {
            ocrResult = startOcr(input, languages)
        } catch (ioe: IOException) {
            logger.logException(ioe)
        }
        logElapsedTime(ocrStart)
        return ocrResult
    }
}

/*
 * Runs Tesseract OCR over a document's pages or image URIs one item at a time. Each page is added
 * to a searchable PDF through a TessPdfRenderer, and the page's recognized text plus its
 * paragraph, line and word blocks are collected. startRender builds a TessRenderIterator, whose
 * init creates the document directory and the Tesseract API. Callers repeat renderNextPage until
 * it returns false, read the detected* properties after each call, and finally call recycle. With
 * encryption on, the PDF is built in memory and written through FileIOProcessor after the last
 * item; otherwise Tesseract writes it to a path derived from the document file.
 */
package io.gallero.sdk.ocr.intelligence

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.text.TextUtils

import com.googlecode.leptonica.android.Pix
import com.googlecode.leptonica.android.ReadFile
import com.googlecode.tesseract.android.ResultIterator
import com.googlecode.tesseract.android.TessBaseAPI
import com.googlecode.tesseract.android.TessPdfRenderer

import io.gallero.sdk.docprocessing.compose.ComposerCache
import io.gallero.sdk.entity.Document
import io.gallero.sdk.entity.Language
import io.gallero.sdk.exceptions.imageprocessing.BitmapAccessException
import io.gallero.sdk.ocr.process.OcrResultBlock
import io.gallero.sdk.ocr.process.OcrResultBlock.OcrResultBlockType
import io.gallero.sdk.persistence.BlobStoreStrategy
import io.gallero.sdk.persistence.DocumentStoreStrategy
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageFileStorage
import io.gallero.sdk.persistence.PageFileStorage.PageFileType
import io.gallero.sdk.persistence.fileio.FileIOProcessor

import java.io.File
import java.io.IOException
import java.util.UUID

import org.apache.commons.io.FileUtils
import org.apache.commons.io.FilenameUtils

class OcrPdfRenderer(
        private val documentStoreStrategy: DocumentStoreStrategy,
        private val pageFileStorage: PageFileStorage,
        private val blobStoreStrategy: BlobStoreStrategy,
        private val bitmapBinarizer: BitmapBinarizer,
        private val fileIOProcessor: FileIOProcessor,
        private val composerCache: ComposerCache
) {
    /**
     * Inner class, so it uses the outer renderer's storage, binarizer, file processor and cache
     * directly.
     */
    inner class TessRenderIterator(
            document: Document,
            private val ocrInput: OcrInput,
            languages: Collection<Language>,
            private val ocrSettings: OcrSettings) : RenderIterator {

        private val tessBaseAPI: TessBaseAPI
        private val tessPdfRenderer: TessPdfRenderer

        /**
         * Index of the next input item to render; the value 0 also marks the first call, which
         * begins the PDF document.
         */
        private var processedPosition: Int = 0

        /**
         * Holds the text of the current page only, because resetState replaces it at the start of
         * every renderNextPage call.
         */
        var detectedTextBuilder = StringBuilder()

        private var paragraphBlocks: MutableList<OcrResultBlock> = ArrayList()
        private var lineBlocks: MutableList<OcrResultBlock> = ArrayList()
        private var wordBlocks: MutableList<OcrResultBlock> = ArrayList()

        /**
         * Used as the base of the output path when unencrypted, and as the write target for the
         * in-memory PDF when encrypted.
         */
        val documentFile: File

        init {
            documentStoreStrategy.getDocumentDir(document.id).mkdirs()
            documentFile = documentStoreStrategy.getDocumentFile(document.id, document.name)

            tessBaseAPI = createTessApi(Language.languageCodes(languages))

            // Without an output path the renderer keeps the PDF in memory for getOutputBuffer.
            // Otherwise the document file path minus its extension is the output base, e.g.
            // "/docs/a/scan.pdf" gives "/docs/a/scan".
            tessPdfRenderer = if (fileIOProcessor.useEncryption)
                TessPdfRenderer(tessBaseAPI)
            else {
                val basePath = FilenameUtils.removeExtension(documentFile.path)
                TessPdfRenderer(tessBaseAPI, basePath)
            }
        }

        private fun createTessApi(languages: List<String>): TessBaseAPI =
                TessBaseAPI().apply {
                    // Languages are joined with "+", e.g. [eng, deu] gives "eng+deu", and the
                    // trained data is loaded from the blob store's OCR data directory.
                    init(blobStoreStrategy.ocrDataDirectory.toString(), TextUtils.join("+", languages))
                    pageSegMode = TessBaseAPI.PageSegMode.PSM_AUTO_OSD
                }

        /**
         * New collections are created rather than cleared, so lists returned earlier by the
         * detected* getters keep the previous page's results.
         */
        private fun resetState() {
            detectedTextBuilder = StringBuilder()
            paragraphBlocks = ArrayList()
            lineBlocks = ArrayList()
            wordBlocks = ArrayList()
        }

        @Throws(IOException::class)
        private fun renderPage(page: Page) {
            val imageFile = getDocumentImageFile(page)
            val originalImageFile = File(pageFileStorage.getImageURI(page.pageId, PageFileType.ORIGINAL).path)
            // The processed DOCUMENT image is preferred; the ORIGINAL image is used only when that
            // file does not exist.
            val inputImageFile = if (imageFile.exists()) imageFile else originalImageFile

            // Page images are always decoded through fileIOProcessor, and the page id names the
            // temporary copy.
            renderImageFile(inputImageFile, true, page.pageId)
        }

        @Throws(IOException::class)
        private fun renderUri(fileURI: Uri, useFileIOProcessor: Boolean) {
            val ocrImageFile = File(fileURI.path)
            // URI inputs have no id, so a random UUID names the temporary copy.
            val tempFileName = UUID.randomUUID().toString()

            renderImageFile(ocrImageFile, useFileIOProcessor, tempFileName)
        }

        @Throws(IOException::class)
        private fun renderImageFile(ocrImageFile: File, useFileIOProcessor: Boolean, tempFileName: String) {
            // A missing file is skipped silently: nothing is added to the PDF or the results, yet
            // renderNextPage still advances and returns true.
            if (!ocrImageFile.exists()) {
                return
            }
            // Both decoding paths throw BitmapAccessException when the decoder returns null.
            val ocrImageBitmap = if (useFileIOProcessor) {
                fileIOProcessor.readImage(ocrImageFile) ?: throw BitmapAccessException("Cannot decode an image for PDF page.")

            } else
                BitmapFactory.decodeFile(ocrImageFile.path) ?: throw BitmapAccessException("Cannot decode an image for PDF page.")


            val ocrImagePix: Pix
            // The binarized Pix is used only for recognition; the PDF page image comes from the
            // file copy or the non-binarized Pix below.
            if (ocrSettings.binarizeImage) {
                // Binarize the image to boost the OCR precision without affecting the visual PDF representation
                ocrImagePix = bitmapBinarizer.binarizeBitmap(ocrImageBitmap, false).run {
                    ReadFile.readBitmap(this).also {
                        // Release the temporary binarized bitmap
                        recycle()
                    }
                }
                /*
                    Without encryption, a temporary copy of the original image file is used
                    as the visual PDF image, so the binarized bitmap doesn't affect the PDF quality
                 */
                if (!useFileIOProcessor || !fileIOProcessor.useEncryption) {
                    // When the image was read plainly or encryption is off, a temporary copy of
                    // the image file serves as the page image and is deleted right after the page
                    // is added.
                    val imageFile = copyToTempFile(tempFileName, ocrImageFile)
                    tessBaseAPI.addPageToDocument(ocrImagePix, imageFile.path, tessPdfRenderer)
                    FileUtils.deleteQuietly(imageFile)
                } else {
                    // With encrypted input the page image is given as a Pix built from the decoded
                    // bitmap rather than as a file path.
                    val nonBinarizedPix: Pix = ReadFile.readBitmap(ocrImageBitmap)
                    tessBaseAPI.addPageToDocument(ocrImagePix, nonBinarizedPix, tessPdfRenderer)
                    nonBinarizedPix.recycle()
                }
                // The decoded bitmap is recycled only here, after the non-binarized Pix has been
                // built from it.
                ocrImageBitmap.recycle()
            } else {
                ocrImagePix = ReadFile.readBitmap(ocrImageBitmap).also {
                    ocrImageBitmap.recycle()
                }
                // Without binarization one Pix serves for recognition, and the page image path is
                // empty for encrypted input or the source file path otherwise.
                tessBaseAPI.addPageToDocument(
                        ocrImagePix,
                        if (useFileIOProcessor && fileIOProcessor.useEncryption) "" else ocrImageFile.path,
                        tessPdfRenderer)
            }
            // collect a content of a currently processed page with each type of recognized content item
            detectedTextBuilder.append(tessBaseAPI.utF8Text)
            // Each collectBlocks call walks the current page's results from the start, at its own
            // iterator level.
            paragraphBlocks.addAll(collectBlocks(tessBaseAPI, TessBaseAPI.PageIteratorLevel.RIL_PARA, OcrResultBlockType.PARAGRAPH))
            lineBlocks.addAll(collectBlocks(tessBaseAPI, TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE, OcrResultBlockType.LINE))
            wordBlocks.addAll(collectBlocks(tessBaseAPI, TessBaseAPI.PageIteratorLevel.RIL_WORD, OcrResultBlockType.WORD))

            // Release the page pix
            ocrImagePix.recycle()
        }

        /**
         * createTempFile places a random part between prefix and suffix, e.g. page id "p1" gives a
         * name starting with "gallero_" and ending in "p1_pdf_image". The cache directory is
         * created first if missing.
         */
        private fun copyToTempFile(tempFileName: String, imageFile: File): File =
                composerCache.cacheDir.run {
                    if (!this.exists())
                        this.mkdirs()
                    File.createTempFile("gallero_", "$tempFileName$PDF_TEMP_IMAGE_FILE_SUFFIX", this).also { newFile ->
                        FileUtils.copyFile(imageFile, newFile)
                    }
                }

        /**
         * The first block is added right after begin() and before any next(), so even a page with
         * nothing recognized yields one block, possibly with empty text. The iterator and
         * thresholded image are released once the walk ends.
         */
        private fun collectBlocks(tessBaseAPI: TessBaseAPI, pageIteratorLevel: Int, blockType: OcrResultBlockType): MutableList<OcrResultBlock> {
            return mutableListOf<OcrResultBlock>().also { detectedBlocks ->
                val thresholdedImage = tessBaseAPI.thresholdedImage
                val resultIterator = tessBaseAPI.resultIterator
                // pageIteratorLevel: 1-paragraph, 2-line, 3-word
                resultIterator.begin()
                detectedBlocks.add(toResultBlock(resultIterator, pageIteratorLevel, thresholdedImage, blockType))
                while (resultIterator.next(pageIteratorLevel)) {
                    detectedBlocks.add(toResultBlock(resultIterator, pageIteratorLevel, thresholdedImage, blockType))
                }
                resultIterator.delete()
                thresholdedImage?.recycle()
            }
        }

        private fun toResultBlock(resultIterator: ResultIterator, pageIteratorLevel: Int, thresholdedImage: Pix?, blockType: OcrResultBlockType): OcrResultBlock {
            // A null text result becomes an empty string.
            val text = resultIterator.getUTF8Text(pageIteratorLevel) ?: ""
            val bboxInt = resultIterator.getBoundingBox(pageIteratorLevel)
            val boundingBox = Rect()
            var relativeBoundingBox = RectF()
            // Only a four-element box fills the rectangles; any other size leaves both the Rect
            // and the RectF empty.
            when (bboxInt.size) {
                4 -> {
                    boundingBox.set(bboxInt[0], bboxInt[1], bboxInt[2], bboxInt[3])

                    if (thresholdedImage != null) {
                        // Coordinates are scaled to the thresholded image, e.g. left 300 on a
                        // width of 1200 gives 0.25; with no thresholded image the relative box
                        // stays empty.
                        relativeBoundingBox = RectF(
                                bboxInt[0].toFloat() / thresholdedImage.width,
                                bboxInt[1].toFloat() / thresholdedImage.height,
                                bboxInt[2].toFloat() / thresholdedImage.width,
                                bboxInt[3].toFloat() / thresholdedImage.height)
                    }
                }
            }
            return OcrResultBlock(text, relativeBoundingBox, boundingBox, resultIterator.confidence(pageIteratorLevel), blockType)
        }

        private fun getDocumentImageFile(page: Page) = File(pageFileStorage.getImageURI(page.pageId, PageFileType.DOCUMENT).path)

        /**
         * This and the block lists reflect only the item rendered by the most recent
         * renderNextPage call.
         */
        override val detectedText: String
            get() = detectedTextBuilder.toString()

        override val detectedParagraphs: List<OcrResultBlock>
            get() = paragraphBlocks

        override val detectedLines: List<OcrResultBlock>
            get() = lineBlocks

        override val detectedWords: List<OcrResultBlock>
            get() = wordBlocks

        @Throws(IOException::class)
        override fun renderNextPage(): Boolean {
            resetState()
            // beginDocument runs on the first call, before the size check.
            if (processedPosition == 0) {
                tessBaseAPI.beginDocument(tessPdfRenderer)
            }

            // Once all items are consumed, the call returns false and leaves the results empty
            // because resetState already ran.
            if (processedPosition >= ocrInput.size) {
                return false
            }
            // Bitmap inputs are rejected with an IOException, and the position is not advanced.
            when (ocrInput) {
                is OcrPagesInput -> renderPage(ocrInput.pages[processedPosition])
                is OcrBitmapInput -> throw IOException("OcrPdfRecognizer doesn't support Bitmap as an input source!")
                is OcrUrisInput -> renderUri(ocrInput.uris[processedPosition], ocrInput.encryptedInput)

            }
            // The document is ended on the last item, e.g. at position 2 for three items; with
            // encryption the in-memory PDF is then written to documentFile.
            if (processedPosition == ocrInput.size - 1) {
                tessBaseAPI.endDocument(tessPdfRenderer)
                if (fileIOProcessor.useEncryption) {
                    fileIOProcessor.write(tessBaseAPI.getOutputBuffer(tessPdfRenderer), documentFile)
                }
            }
            // The position advances only after a successful render, so lastProcessedPosition is
            // the index of the item just rendered.
            processedPosition++
            return true
        }

        /**
         * This is -1 before the first page has been rendered.
         */
        override val lastProcessedPosition: Int
            get() = processedPosition - 1

        /**
         * Clears the composer cache, ends the Tesseract API, then releases the PDF renderer; the
         * iterator cannot render after this.
         */
        override fun recycle() {
            composerCache.clear()
            tessBaseAPI.end()
            tessPdfRenderer.recycle()
        }

    }

    /**
     * Directory creation and Tesseract initialisation happen here, inside the iterator's init.
     */
    @Throws(IOException::class)
    fun startRender(document: Document, ocrInput: OcrInput, languages: Collection<Language>, ocrSettings: OcrSettings): RenderIterator {
        return TessRenderIterator(document, ocrInput, languages, ocrSettings)
    }

    interface RenderIterator {

        val detectedText: String

        val detectedParagraphs: List<OcrResultBlock>

        val detectedLines: List<OcrResultBlock>

        val detectedWords: List<OcrResultBlock>

        val lastProcessedPosition: Int

        @Throws(IOException::class)
        fun renderNextPage(): Boolean

        fun recycle()
    }

    /**
     * renderImageFile passes recycle=false and recycles the returned bitmap itself.
     */
    interface BitmapBinarizer {
        fun binarizeBitmap(bitmap: Bitmap, recycle: Boolean): Bitmap
    }

    private companion object {
        // Suffix of the temporary image files copied for PDF pages
        const val PDF_TEMP_IMAGE_FILE_SUFFIX = "_pdf_image"
    }
}

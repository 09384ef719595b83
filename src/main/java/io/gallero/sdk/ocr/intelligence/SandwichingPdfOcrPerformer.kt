/*
 * Runs OCR over a document by pulling pages one at a time from an OcrPdfRenderer iterator,
 * collecting each page's text, paragraphs, lines and words into an OcrResult. It then writes the
 * joined text and a DONE status onto the Document. recognize is the only entry point: a failed
 * license check returns an empty result, and missing languages raise OcrBlobException. An
 * IOException during OCR is logged, and the document is then composed as a plain PDF with
 * SimpleComposer from the same input. The returned result points at the file the store strategy
 * resolves for the document's id and name.
 */
package io.gallero.sdk.ocr.intelligence

import android.os.SystemClock

import io.gallero.sap.SapManager
import io.gallero.sap.SdkFeature
import io.gallero.sdk.docprocessing.compose.PdfRendererPagesInput
import io.gallero.sdk.docprocessing.compose.PdfRendererUriInput
import io.gallero.sdk.docprocessing.compose.SimpleComposer
import io.gallero.sdk.entity.Document
import io.gallero.sdk.entity.Language
import io.gallero.sdk.entity.OcrStatus
import io.gallero.sdk.exceptions.ocr.OcrBlobException
import io.gallero.sdk.ocr.process.OcrPerformer
import io.gallero.sdk.ocr.process.OcrResult
import io.gallero.sdk.persistence.DocumentStoreStrategy
import io.gallero.sdk.util.log.LoggerProvider

import java.io.IOException

class SandwichingPdfOcrPerformer(
    private val sapManager: SapManager,
    private val pdfRenderer: OcrPdfRenderer,
    private val languages: Set<Language>?,
    private val documentStoreStrategy: DocumentStoreStrategy,
    private val simpleComposer: SimpleComposer,
    private val config: OcrSettings,
    private val document: Document,
    private val ocrInput: OcrInput
) : OcrPerformer {

    private val logger = LoggerProvider.getLogger()

    /**
     * Mutates the document passed in, so the status and text are visible to anyone else holding
     * the same Document instance.
     */
    private fun applyRecognizedText(document: Document, detectedText: String) {
        document.ocrStatus = OcrStatus.DONE
        document.ocrText = detectedText
        logDocumentLanguage(document)
    }

    private fun logDocumentLanguage(document: Document) {
        document.language?.let {
            logger.d("OCR", "Document language assigned: ${it.getOcrBlobLanguageTag()}")
        }
    }

    /**
     * The detected fields are read after renderNextPage returns true, so they describe the page
     * just rendered. The languages!! assertion relies on recognize having rejected null or empty
     * sets first. The finally recycles the iterator even when rendering or the file lookup throws.
     */
    private fun performOcr(): OcrResult {
        logger.d("OCR", "Starting OCR with languages: $languages")

        val renderIterator = pdfRenderer.startRender(document, ocrInput, languages!!, config)

        try {
            val pages = mutableListOf<OcrResult.OCRPage>()
            while (true) {
                if (!renderIterator.renderNextPage()) {
                    break
                }
                logger.d("OCR", "Page rendered: " + renderIterator.detectedText)
                pages.add(
                    OcrResult.OCRPage(
                        renderIterator.detectedText,
                        renderIterator.detectedParagraphs,
                        renderIterator.detectedLines,
                        renderIterator.detectedWords
                    )
                )
            }

            // Resolved only after every page has rendered, so a render failure never reaches the
            // store lookup.
            val pdfFile = documentStoreStrategy.getDocumentFile(document.id, document.name)
            return OcrResult(document, pdfFile, pages)
        } finally {
            renderIterator.recycle()
        }
    }

    private fun logElapsedTime(ocrStartedMillis: Long) {
        val ocrDuration = SystemClock.elapsedRealtime() - ocrStartedMillis
        logger.d("OCR", "Ocr total: ${ocrDuration / 1000f} sec")
    }

    @Throws(IOException::class)
    override fun recognize(): OcrResult {
        // Stays empty on the license-failure and fallback paths, because it is replaced only after
        // performOcr returns.
        var ocrResult = OcrResult(null, null, emptyList())
        if (!sapManager.checkLicenseStatus(SdkFeature.OCR)) {
            return ocrResult
        }

        val ocrStart = SystemClock.elapsedRealtime()

        try {
            if (languages.isNullOrEmpty()) {
                logger.d("OCR", "OCR languages blobs are not available - abort OCR")
                throw OcrBlobException("OCR languages blobs are not available")
            }
            ocrResult = performOcr()
            val fullOcrText = StringBuilder()
            // Page texts are joined with no separator: pages "abc" and "def" give "abcdef".
            for (page in ocrResult.ocrPages) {
                fullOcrText.append(page.ocrText)
            }
            applyRecognizedText(document, fullOcrText.toString())
        } catch (ioe: IOException) {
            // Bitmap input has no plain-PDF route. The IOException thrown inside the when leaves
            // recognize from within the catch, so no composition runs and the elapsed time is not
            // logged.
            logger.logException(ioe)
            // Without OCR the document is still composed as a plain PDF
            val renderInput = when (ocrInput) {
                is OcrPagesInput -> PdfRendererPagesInput(ocrInput.pages)
                is OcrBitmapInput -> throw IOException("Simple PDF composer doesn't support Bitmap input image!")
                is OcrUrisInput -> PdfRendererUriInput(ocrInput.uris, ocrInput.encryptedInput)
            }
            simpleComposer.composeDocument(document, renderInput)
        }
        // Measured from after the license check, so a denied license logs no time.
        logElapsedTime(ocrStart)
        return ocrResult
    }
}

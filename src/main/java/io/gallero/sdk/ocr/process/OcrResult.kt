package io.gallero.sdk.ocr.process

import io.gallero.sdk.entity.Document
import java.io.File

/**
 * The recognized pages; document and file are set when a PDF was produced.
 */
class OcrResult(val document: Document?, val file: File?, val ocrPages: List<OCRPage>) {

    class OCRPage(
            val ocrText: String,
            val paragraphs: List<OcrResultBlock>,
            val lines: List<OcrResultBlock>,
            val words: List<OcrResultBlock>)
}

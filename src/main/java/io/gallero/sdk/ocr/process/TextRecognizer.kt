/*
 * Delegates recognize unchanged to the performer given at construction.
 */
package io.gallero.sdk.ocr.process

import java.io.IOException

class TextRecognizer(private val ocrPerformer: OcrPerformer) {
    @Throws(IOException::class)
    fun recognize(): OcrResult = ocrPerformer.recognize()
}

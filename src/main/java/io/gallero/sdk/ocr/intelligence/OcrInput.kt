/*
 * Closed family of OCR input kinds, each reporting how many images it holds.
 */
package io.gallero.sdk.ocr.intelligence

sealed class OcrInput {
    abstract val size: Int
}

/*
 * Wraps a list of pages as OCR input; its size is the page count, read on each access.
 */
package io.gallero.sdk.ocr.intelligence

import io.gallero.sdk.persistence.Page

data class OcrPagesInput(val pages: List<Page>) : OcrInput() {
    override val size: Int
        get() = pages.size
}

package io.gallero.sdk.ocr.process

import android.graphics.Rect
import android.graphics.RectF

/**
 * relativeBoundingBox is boundingBox divided by the image size, in the 0..1 range.
 */
class OcrResultBlock(
        val text: String,
        val relativeBoundingBox: RectF,
        val boundingBox: Rect,
        val confidence: Float,
        val blockType: OcrResultBlockType) {

    enum class OcrResultBlockType {
        PARAGRAPH,
        LINE,
        WORD
    }
}

/*
 * Marks whether a document's OCR is still pending or done.
 */
package io.gallero.sdk.entity

enum class OcrStatus {
    PENDING,
    DONE
}

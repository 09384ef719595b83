/*
 * A single recognition run, which may throw IOException.
 */
package io.gallero.sdk.ocr.process

import java.io.IOException

interface OcrPerformer {
    @Throws(IOException::class)
    fun recognize(): OcrResult
}

/*
 * OCR input backed by image file URIs; size counts the URIs.
 */
package io.gallero.sdk.ocr.intelligence

import android.net.Uri

data class OcrUrisInput(
        val uris: List<Uri>,
        val encryptedInput: Boolean = false) : OcrInput() {

    override val size: Int
        get() = uris.size
}

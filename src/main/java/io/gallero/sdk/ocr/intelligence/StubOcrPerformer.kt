/*
 * An OCR performer that does no recognition and always returns a new Document with no file and no
 * pages.
 */
package io.gallero.sdk.ocr.intelligence

import io.gallero.sap.SapManager
import io.gallero.sap.SdkFeature
import io.gallero.sdk.entity.Document
import io.gallero.sdk.ocr.process.OcrPerformer
import io.gallero.sdk.ocr.process.OcrResult

import java.io.IOException
import java.util.ArrayList

class StubOcrPerformer(private val sapManager: SapManager?) : OcrPerformer {
    constructor() : this(null)

    @Throws(IOException::class)
    override fun recognize(): OcrResult {
        // The license result is ignored. With a null manager, no check runs at all.
        sapManager?.checkLicenseStatus(SdkFeature.OCR)
        return OcrResult(Document(), null, ArrayList())
    }
}

/*
 * Answers every TextRecognition entry point (pages, URIs or a bitmap, with or without a PDF) with
 * a TextRecognizer that wraps a StubOcrPerformer. Each of these shares this object's SapManager.
 * No argument is read, so every call yields the same empty result. The no-argument constructor
 * leaves the manager null, which makes the stub skip the license check entirely.
 */
package io.gallero.sdk.ocr.intelligence

import android.graphics.Bitmap
import android.net.Uri

import io.gallero.sap.SapManager
import io.gallero.sdk.entity.Document
import io.gallero.sdk.entity.Language
import io.gallero.sdk.ocr.process.TextRecognition
import io.gallero.sdk.ocr.process.TextRecognizer
import io.gallero.sdk.persistence.Page

class StubTextRecognition(private val sapManager: SapManager?) : TextRecognition {
    constructor() : this(null)

    override fun withPDF(
        document: Document,
        pages: List<Page>,
        languages: Set<Language>
    ): TextRecognizer {
        return TextRecognizer(StubOcrPerformer(sapManager))
    }

    override fun withPDF(
        document: Document?,
        uris: List<Uri>?,
        sourceFilesEncrypted: Boolean,
        languages: Set<Language>?
    ): TextRecognizer {
        return TextRecognizer(StubOcrPerformer(sapManager))
    }

    override fun withoutPDF(pages: List<Page>, languages: Set<Language>): TextRecognizer {
        return TextRecognizer(StubOcrPerformer(sapManager))
    }

    override fun withoutPDF(uris: List<Uri>?, sourceFilesEncrypted: Boolean, languages: Set<Language>?): TextRecognizer {
        return TextRecognizer(StubOcrPerformer(sapManager))
    }

    /**
     * Accepts a null bitmap and null languages, since neither one is used.
     */
    override fun onBitmap(bitmap: Bitmap?, languages: Set<Language>?): TextRecognizer {
        return TextRecognizer(StubOcrPerformer(sapManager))
    }
}

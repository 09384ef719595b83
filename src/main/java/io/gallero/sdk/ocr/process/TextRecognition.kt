/*
 * Factory contract for recognizers: pages, URIs or a single bitmap, with or without a PDF. Only
 * the PDF variants take the Document that the output belongs to.
 */
package io.gallero.sdk.ocr.process

import android.graphics.Bitmap
import android.net.Uri
import io.gallero.sdk.entity.Document
import io.gallero.sdk.entity.Language
import io.gallero.sdk.persistence.Page

/**
 * Builds a [TextRecognizer] for each kind of input, with or without a PDF.
 */
interface TextRecognition {
    fun withPDF(document: Document, pages: List<Page>, languages: Set<Language>): TextRecognizer

    /**
     * The URI variants accept nulls and leave implementations to decide how to handle them.
     */
    fun withPDF(document: Document?, uris: List<Uri>?, sourceFilesEncrypted: Boolean, languages: Set<Language>?): TextRecognizer

    fun withoutPDF(pages: List<Page>, languages: Set<Language>): TextRecognizer

    fun withoutPDF(uris: List<Uri>?, sourceFilesEncrypted: Boolean, languages: Set<Language>?): TextRecognizer

    fun onBitmap(bitmap: Bitmap?, languages: Set<Language>?): TextRecognizer
}

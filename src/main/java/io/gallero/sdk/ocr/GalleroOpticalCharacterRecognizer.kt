/*
 * Implements the OCR interface on top of a TextRecognition builder and the BlobManager's language
 * data. Each recognize method first checks that every requested language has installed OCR data.
 * It then picks a builder variant by input kind (bitmap, resolved file URIs or pages) and calls
 * recognize on it. The PDF variants also create a fresh pending Document and hand it to withPDF.
 */
package io.gallero.sdk.ocr

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import io.gallero.sdk.blob.BlobManager
import io.gallero.sdk.entity.Document
import io.gallero.sdk.entity.Language
import io.gallero.sdk.entity.OcrStatus
import io.gallero.sdk.exceptions.ocr.LanguageNotFoundException
import io.gallero.sdk.ocr.process.OcrResult
import io.gallero.sdk.ocr.process.TextRecognition
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.process.PDFPageSize
import io.gallero.sdk.util.FileChooserUtils
import java.io.File
import java.util.UUID

internal class GalleroOpticalCharacterRecognizer(private val context: Context,
                                                 private val textRecognition: TextRecognition,
                                                 private val blobManager: BlobManager) : OpticalCharacterRecognizer {

    /**
     * Each call yields a new Document whose name is its random id plus ".pdf", with OCR status
     * PENDING, so separate PDF requests get separate documents.
     */
    private fun createPdfDocument(): Document = Document().apply {
        id = UUID.randomUUID().toString()
        name = "$id.pdf"
        ocrStatus = OcrStatus.PENDING
    }

    /**
     * Takes the requested languages minus the installed ones. An empty request always passes.
     * Requesting two languages with only one installed throws, and the message lists the missing
     * one.
     */
    private fun checkLanguagesInstalled(languages: Set<Language>) {
        val missingLanguages = languages.minus(installedLanguages)
        if (missingLanguages.isNotEmpty()) {
            throw LanguageNotFoundException("$missingLanguages Provided set of languages was not presented on device")
        }
    }

    override fun recognizeTextFromBitmap(bitmap: Bitmap, languages: Set<Language>): OcrResult {
        checkLanguagesInstalled(languages)
        return textRecognition.onBitmap(bitmap, languages).recognize()
    }

    override fun recognizeTextFromUris(imageFileUris: List<Uri>, sourceFilesEncrypted: Boolean, languages: Set<Language>): OcrResult {
        checkLanguagesInstalled(languages)
        // Each incoming URI is resolved to a local filesystem path and rewrapped as a file URI,
        // keeping input order, before the recognizer sees it.
        val fileUris = imageFileUris.map { Uri.fromFile(File(FileChooserUtils.getPath(context, it))) }

        return textRecognition.withoutPDF(fileUris, sourceFilesEncrypted, languages).recognize()
    }

    override fun recognizeTextFromPages(pages: List<Page>, languages: Set<Language>): OcrResult {
        checkLanguagesInstalled(languages)
        return textRecognition.withoutPDF(pages, languages).recognize()
    }

    override fun recognizeTextWithPdfFromUris(imageFileUris: List<Uri>, sourceFilesEncrypted: Boolean, pageSize: PDFPageSize, languages: Set<Language>): OcrResult {
        checkLanguagesInstalled(languages)
        val document = createPdfDocument()
        val fileUris = imageFileUris.map { Uri.fromFile(File(FileChooserUtils.getPath(context, it))) }
        return textRecognition.withPDF(document, fileUris, sourceFilesEncrypted, languages).recognize()
    }

    override fun recognizeTextWithPdfFromPages(pages: List<Page>, pageSize: PDFPageSize, languages: Set<Language>): OcrResult {
        checkLanguagesInstalled(languages)
        return textRecognition.withPDF(createPdfDocument(), pages, languages).recognize()
    }

    /**
     * Both properties are getters, so each read asks BlobManager anew; language checks therefore
     * see blobs installed after construction.
     */
    override val languageDataPath: File get() = blobManager.ocrBlobsDirectory
    override val installedLanguages: Set<Language> get() = blobManager.allLanguagesWithAvailableOcrBlobs
}

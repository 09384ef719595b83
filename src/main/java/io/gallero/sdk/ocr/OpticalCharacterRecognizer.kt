package io.gallero.sdk.ocr

import android.graphics.Bitmap
import android.net.Uri
import io.gallero.sdk.entity.Language
import io.gallero.sdk.ocr.process.OcrResult
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.process.PDFPageSize
import java.io.File

/**
 * This optical character recognizer interface performs OCR on one or more images (from file URIs),
 * one or more Gallero SDK Pages or on a single Bitmap.
 *
 * You can also create a multi page PDF Document from the input images or the Pages passed
 * into the methods.
 */
interface OpticalCharacterRecognizer {

    /**
     * Perform OCR on a list of image file URIs and returns the recognized text.
     *
     * The Uris are resolved to local file paths before processing.
     *
     * @param imageFileUris the list of image file uris.
     * @param sourceFilesEncrypted set to `true` if your source images are encrypted.
     * @param languages the languages
     *
     * @return the [OcrResult] object that contains the recognized text
     */
    fun recognizeTextFromUris(imageFileUris: List<Uri>, sourceFilesEncrypted: Boolean = false, languages: Set<Language>): OcrResult

    /**
     * Perform OCR on a list of [Page]s and returns the recognized text.
     *
     * @param pages the list of [Page]s.
     * @param languages the languages
     *
     * @return the [OcrResult] object that contains the recognized text
     */
    fun recognizeTextFromPages(pages: List<Page>, languages: Set<Language>): OcrResult

    /**
     * Perform OCR on a given Bitmap and returns the recognized text.
     *
     * @param bitmap the bitmap to work on.
     * @param languages the languages
     *
     * @return the [OcrResult] object that contains the recognized text
     */
    fun recognizeTextFromBitmap(bitmap: Bitmap, languages: Set<Language>): OcrResult

    /**
     * Creates a multi-page PDF document and performs OCR with selected [Language]s on the
     * image file URIs and returns the [OcrResult] object.
     *
     * The Uris are resolved to local file paths before processing.
     *
     * @param imageFileUris  The input images that are used to generate new Pages for the PDF document
     * @param sourceFilesEncrypted  If your images are encrypted you must set this to true.
     * @param pageSize  The output page size to be used for the PDF document
     * @param languages the languages to be used on OCR
     * @return [OcrResult] object containing the result of the recognition
     */
    fun recognizeTextWithPdfFromUris(
            imageFileUris: List<Uri>,
            sourceFilesEncrypted: Boolean = false,
            pageSize: PDFPageSize,
            languages: Set<Language>): OcrResult

    /**
     * Creates a multi-page PDF document and performs OCR with selected [Language]s on the
     * input pages and returns the [OcrResult] object.
     *
     * Similar to [OpticalCharacterRecognizer.recognizeTextWithPdfFromUris], with the difference that
     * the input source images are provided in the [Page] objects.
     *
     * @param pages  List of Gallero SDK Pages
     * @param pageSize  The output page size to be used for the PDF document
     * @param languages the languages to be used on OCR
     * @return [OcrResult] object containing the result of the recognition
     */
    fun recognizeTextWithPdfFromPages(
            pages: List<Page>,
            pageSize: PDFPageSize,
            languages: Set<Language>): OcrResult

    /**
     * Returns a [File] that represents the folder where GalleroSDK stores all OCR language data
     * @return File that is a directory
     */
    val languageDataPath: File

    /**
     * Returns a set of currently installed [Language]s on the device (i.e. already available in [languageDataPath]).
     *
     * @return set of languages
     */
    val installedLanguages: Set<Language>
}

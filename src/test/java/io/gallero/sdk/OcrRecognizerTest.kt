/*
 * Drives the whole recognizer stack under Robolectric with real Tesseract data copied from the
 * system tessdata folder. Words are printed into bitmaps, and the tests check the recognized text,
 * the boxes, the encryption and the PDF output, read back through pdftotext. Most tests share a
 * recognizer built with a granting licence manager and no key. The encrypted cases build a second
 * SDK with a freshly generated AES key. Before each test only English and osd data are installed,
 * so any other language counts as missing unless a test copies it in.
 */
package io.gallero.sdk

import android.graphics.Color
import android.net.Uri
import io.gallero.sdk.entity.Language
import io.gallero.sdk.entity.OcrStatus
import io.gallero.sdk.exceptions.ocr.LanguageNotFoundException
import io.gallero.sdk.ocr.intelligence.OcrSettings
import io.gallero.sdk.ocr.intelligence.StubTextRecognition
import io.gallero.sdk.persistence.DocumentStoreStrategy
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageFileStorage
import io.gallero.sdk.persistence.PageFileStorage.PageFileType.DOCUMENT
import io.gallero.sdk.persistence.PageFileStorage.PageFileType.ORIGINAL
import io.gallero.sdk.persistence.fileio.FileIOProcessor
import io.gallero.sdk.process.PDFPageSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import javax.crypto.KeyGenerator

@RunWith(RobolectricTestRunner::class)
class OcrRecognizerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so every test gets its own random key.
     */
    private val key = KeyGenerator.getInstance("AES").generateKey()
    /**
     * The internal constructor with GrantingSapManager gets past the licence check; the null key
     * keeps every file plain.
     */
    private val recognizer = GalleroSDK(context, null, GrantingSapManager()).createOcrRecognizer()
    private val english = setOf(Language.ENGLISH)
    /**
     * This is the same folder that DocumentStoreStrategy uses, so its absence proves that no
     * document was written.
     */
    private val documentsDir = File(context.filesDir, "documents")

    @Before
    fun installLanguages() {
        installLanguageData(recognizer.languageDataPath, "eng", "osd")
    }

    /**
     * The file is named after the text, so reusing a text overwrites the earlier image; passing a
     * keyed processor stores it encrypted.
     */
    private fun imageUri(text: String, processor: FileIOProcessor = FileIOProcessor(null)): Uri =
            Uri.fromFile(File(context.cacheDir, "$text.png").also { processor.write(pngBytes(printedWords(text)), it) })

    /**
     * Writes each given image at the path that PageFileStorage derives; a page with no pairs has
     * no files at all.
     */
    private fun page(id: String, processor: FileIOProcessor, vararg images: Pair<PageFileStorage.PageFileType, String>): Page {
        images.forEach { (type, text) ->
            File(PageFileStorage(context, processor).getImageURI(id, type).path!!).apply {
                // Parent folders are created because the processor's write does not create them.
                parentFile!!.mkdirs()
                processor.write(pngBytes(printedWords(text)), this)
            }
        }
        return Page(id)
    }

    /**
     * The file exists and ends in .png but cannot be decoded as an image.
     */
    private fun notAnImageUri(): Uri = Uri.fromFile(File(context.cacheDir, "not-an-image.png").apply { writeText("not an image") })

    @Test
    fun recognizesTheWordsOfABitmapWithTheirBoxes() {
        val page = recognizer.recognizeTextFromBitmap(printedWords("HELLO QUICK WORLD"), english).ocrPages.single()
        assertEquals("HELLO QUICK WORLD", page.ocrText)
        assertEquals(listOf("HELLO", "QUICK", "WORLD"), page.words.map { it.text })
        assertEquals("HELLO QUICK WORLD", page.lines.single().text.trim())
        page.words.forEach {
            // printedWords draws on a 900×200 bitmap, which bounds every box.
            assertTrue(it.boundingBox.left >= 0 && it.boundingBox.right <= 900 && it.boundingBox.bottom <= 200)
            // The relative box is the pixel box divided by the image size; for example, a left
            // edge at 90 becomes 0.1.
            assertEquals(it.boundingBox.left / 900f, it.relativeBoundingBox.left, 1e-6f)
            assertEquals(it.boundingBox.bottom / 200f, it.relativeBoundingBox.bottom, 1e-6f)
            assertTrue(it.confidence > 50)
        }
    }

    @Test
    fun recognizesPlainAndEncryptedImageFiles() {
        val plain = recognizer.recognizeTextFromUris(listOf(imageUri("PLAIN FILE"), imageUri("SECOND FILE")), false, english)
        assertEquals(listOf("PLAIN FILE", "SECOND FILE"), plain.ocrPages.map { it.ocrText })

        val encryptedUri = imageUri("SECRET FILE", FileIOProcessor(key))
        // A separate keyed SDK is needed, because the shared recognizer would read the IV and
        // ciphertext as plain bytes.
        val encrypted = GalleroSDK(context, key, GrantingSapManager()).createOcrRecognizer()
                .recognizeTextFromUris(listOf(encryptedUri), true, english)
        assertEquals("SECRET FILE", encrypted.ocrPages.single().ocrText)
    }

    @Test
    fun recognizesPagesFromTheirDocumentImageElseTheOriginal() {
        val processor = FileIOProcessor(null)
        val pages = listOf(page("cropped", processor, DOCUMENT to "CROPPED", ORIGINAL to "RAW"),
                page("raw", processor, ORIGINAL to "ORIGINAL"), Page("imageless"))
        // The DOCUMENT image wins over ORIGINAL, and the page without files is dropped, so three
        // pages yield two texts.
        assertEquals(listOf("CROPPED", "ORIGINAL"), recognizer.recognizeTextFromPages(pages, english).ocrPages.map { it.ocrText })
    }

    @Test
    fun writesASearchablePdfOfImageFiles() {
        val result = recognizer.recognizeTextWithPdfFromUris(
                listOf(imageUri("FIRST PAGE"), imageUri("SECOND PAGE")), false, PDFPageSize.A4, english)
        val document = result.document!!
        assertEquals(OcrStatus.DONE, document.ocrStatus)
        // The document text joins the pages without any separator.
        assertEquals("FIRST PAGESECOND PAGE", document.ocrText)
        assertEquals(DocumentStoreStrategy(context).getDocumentFile(document.id, "${document.id}.pdf"), result.file)
        // pdftotext ends each page with a form feed, so two pages split into three pieces, the
        // last one empty.
        val pages = pdfText(result.file!!).split('\u000c')
        assertEquals(listOf("FIRST PAGE", "SECOND PAGE", ""), pages.map { it.trim() })
    }

    @Test
    fun writesAnEncryptedSearchablePdfOfEncryptedPages() {
        val processor = FileIOProcessor(key)
        val result = GalleroSDK(context, key, GrantingSapManager()).createOcrRecognizer().recognizeTextWithPdfFromPages(
                listOf(page("hidden", processor, ORIGINAL to "HIDDEN PAGE")), PDFPageSize.A4, english)
        assertEquals("HIDDEN PAGE", result.document!!.ocrText)
        // An encrypted PDF begins with the random IV; ISO_8859_1 maps each byte to one character
        // for the prefix check.
        assertFalse(result.file!!.readText(Charsets.ISO_8859_1).startsWith("%PDF"))
        val decrypted = File(context.cacheDir, "decrypted.pdf").apply { writeBytes(processor.read(result.file!!)) }
        assertEquals("HIDDEN PAGE", pdfText(decrypted).trim())
    }

    @Test
    fun listsTheLanguagesWhoseDataLiesInTheDataPath() {
        assertEquals(File(context.filesDir, "ocr/tessdata"), recognizer.languageDataPath)
        assertEquals(english, recognizer.installedLanguages)
        // Copying deu shows up at once, because the installed set is read from disk on every call.
        installLanguageData(recognizer.languageDataPath, "deu")
        assertEquals(setOf(Language.ENGLISH, Language.GERMAN), recognizer.installedLanguages)
    }

    @Test
    fun refusesALanguageThatIsNotInstalledBeforeCreatingAnything() {
        val error = assertThrows(LanguageNotFoundException::class.java) {
            recognizer.recognizeTextWithPdfFromUris(listOf(imageUri("FRENCH")), false, PDFPageSize.A4, setOf(Language.FRENCH, Language.ENGLISH))
        }
        // The message starts with the missing languages in list form.
        assertTrue(error.message!!.startsWith("[FRENCH]"))
        // The refusal must come before any document folder is created.
        assertFalse(documentsDir.exists())
    }

    @Test
    fun composesAPlainPdfWhenOcrIsImpossible() {
        // An empty language set gives no OCR pages but still a PDF.
        val noLanguages = recognizer.recognizeTextWithPdfFromUris(
                listOf(imageUri("NO LANGUAGE"), imageUri("AT ALL")), false, PDFPageSize.A4, emptySet())
        assertTrue(noLanguages.ocrPages.isEmpty())
        // A PDF without text gives only one form feed per page.
        assertPlainPdf(2)

        // Cleared so that assertPlainPdf finds exactly one file.
        documentsDir.deleteRecursively()
        val processor = FileIOProcessor(null)
        val broken = page("broken", processor)
        File(PageFileStorage(context, processor).getImageURI("broken", ORIGINAL).path!!).apply {
            parentFile!!.mkdirs()
            writeText("not an image")
        }
        // The broken page makes OCR impossible, and the composer skips its undecodable image,
        // leaving one page.
        recognizer.recognizeTextWithPdfFromPages(listOf(page("fine", processor, ORIGINAL to "FINE"), broken), PDFPageSize.A4, english)
        assertPlainPdf(1)

        documentsDir.deleteRecursively()
        recognizer.recognizeTextWithPdfFromUris(listOf(imageUri("FINE"), notAnImageUri()), false, PDFPageSize.A4, english)
        assertPlainPdf(1)
    }

    private fun assertPlainPdf(pages: Int) {
        // single throws when more than one file exists, which is why the folder is cleared between
        // cases.
        val pdf = documentsDir.walk().single { it.isFile }
        assertEquals("\u000c".repeat(pages), pdfText(pdf))
    }

    @Test
    fun binarizesUnlessSwitchedOff() {
        // Grey 190 has luminance 190, at or above 128, so binarizing turns the text white and
        // nothing is recognized.
        val lightGrey = printedWords("FAINT WORDS", Color.rgb(190, 190, 190))
        assertEquals("", recognizer.recognizeTextFromBitmap(lightGrey, english).ocrPages.single().ocrText)

        val unbinarized = GalleroSDK(context, null, GrantingSapManager())
                .createOcrRecognizer(OcrSettings.Builder().binarizeImage(false).build())
        assertEquals("FAINT WORDS", unbinarized.recognizeTextFromBitmap(lightGrey, english).ocrPages.single().ocrText)
        val uri = Uri.fromFile(File(context.cacheDir, "faint.png").apply { writeBytes(pngBytes(lightGrey)) })
        // The PDF path honours the same switched-off binarization.
        val pdf = unbinarized.recognizeTextWithPdfFromUris(listOf(uri), false, PDFPageSize.A4, english).file!!
        assertEquals("FAINT WORDS", pdfText(pdf).trim())
    }

    @Test
    fun returnsTheEmptyResultWithoutALicence() {
        // The public constructor uses a default licence manager, and the assertions expect an
        // empty result with no document and no folder.
        val unlicensed = GalleroSDK(context).createOcrRecognizer()
        val pdfResult = unlicensed.recognizeTextWithPdfFromUris(listOf(imageUri("UNPAID")), false, PDFPageSize.A4, english)
        assertNull(pdfResult.document)
        assertTrue(pdfResult.ocrPages.isEmpty())
        assertFalse(documentsDir.exists())
        assertTrue(unlicensed.recognizeTextFromBitmap(printedWords("UNPAID"), english).ocrPages.isEmpty())
    }

    @Test
    fun stubRecognitionRecognizesNothing() {
        // The stub returns a document but neither a file nor any pages.
        val result = StubTextRecognition(GrantingSapManager()).onBitmap(printedWords("STUB"), english).recognize()
        assertNotNull(result.document)
        assertNull(result.file)
        assertTrue(result.ocrPages.isEmpty())
    }

    // The rules that recognition rests on.

    @Test
    fun skipsAMissingImageFileButKeepsItsPlaceInThePdfRun() {
        val uris = listOf(imageUri("PRESENT"), Uri.fromFile(File(context.cacheDir, "absent.png")))
        // Without a PDF, the missing file simply drops out of the results.
        assertEquals(listOf("PRESENT"), recognizer.recognizeTextFromUris(uris, false, english).ocrPages.map { it.ocrText })
        val pdfResult = recognizer.recognizeTextWithPdfFromUris(uris, false, PDFPageSize.A4, english)
        // With a PDF the missing file keeps an empty result entry, yet the composer skips it, so
        // the PDF has one page.
        assertEquals(listOf("PRESENT", ""), pdfResult.ocrPages.map { it.ocrText })
        assertEquals("PRESENT\n\n\u000c", pdfText(pdfResult.file!!))
    }

    @Test
    fun readsAContentUriFromTheFileThatTheResolverNames() {
        // The provider maps each URI's last segment to a file in cacheDir via the DATA column.
        Robolectric.setupContentProvider(CacheFileProvider::class.java, "io.gallero.test")
        // Creates CONTENT.png in cacheDir for the provider to name.
        imageUri("CONTENT")
        val uri = Uri.parse("content://io.gallero.test/images/CONTENT.png")
        assertEquals("CONTENT", recognizer.recognizeTextFromUris(listOf(uri), false, english).ocrPages.single().ocrText)
    }

    @Test
    fun returnsTheEmptyResultWhenASourceCannotBeRead() {
        // This plain file is declared encrypted, so decryption fails and the whole result comes
        // back empty.
        val result = GalleroSDK(context, key, GrantingSapManager()).createOcrRecognizer()
                .recognizeTextFromUris(listOf(imageUri("NOT ENCRYPTED")), true, english)
        assertNull(result.document)
        assertTrue(result.ocrPages.isEmpty())

        // One undecodable source empties the whole result, not just its own page.
        val plain = recognizer.recognizeTextFromUris(listOf(imageUri("READABLE"), notAnImageUri()), false, english)
        assertNull(plain.document)
        assertTrue(plain.ocrPages.isEmpty())
    }
}

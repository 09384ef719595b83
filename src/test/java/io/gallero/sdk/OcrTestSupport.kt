package io.gallero.sdk

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import io.gallero.sap.SapManager
import io.gallero.sap.SdkFeature
import java.io.ByteArrayOutputStream
import java.io.File

/** A licence manager that grants every feature: tests begin behind the licence check. */
class GrantingSapManager : SapManager() {
    override fun checkLicenseStatus(feature: SdkFeature): Boolean = true
}

const val TESSDATA = "/usr/share/tesseract-ocr/5/tessdata"

fun installLanguageData(directory: File, vararg codes: String) {
    codes.forEach { File(TESSDATA, "$it.traineddata").copyTo(File(directory, "$it.traineddata"), overwrite = true) }
}

/** Words printed on a white image, black unless another colour is given. */
fun printedWords(text: String, textColor: Int = Color.BLACK): Bitmap = Bitmap.createBitmap(900, 200, Bitmap.Config.ARGB_8888).apply {
    val canvas = Canvas(this)
    canvas.drawColor(Color.WHITE)
    canvas.drawText(text, 40f, 120f, Paint().apply { color = textColor; textSize = 64f; isAntiAlias = true })
}

fun pngBytes(bitmap: Bitmap): ByteArray =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

/** What pdftotext prints of a PDF, its errors included: each page's text ends with a form feed. */
fun pdfText(pdf: File): String =
        ProcessBuilder("pdftotext", pdf.path, "-").redirectErrorStream(true).start().inputStream.bufferedReader().readText()

/** Names, for each content URI, the file of the cache dir that its last segment names. */
class CacheFileProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
            MatrixCursor(projection).apply { addRow(arrayOf(File(context!!.cacheDir, uri.lastPathSegment!!).path)) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}

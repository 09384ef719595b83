package io.gallero.sdk.persistence

import android.content.Context
import java.io.File

/**
 * ocrDataDirectory is the folder that holds "tessdata/", as Tesseract's init takes it.
 */
class BlobStoreStrategy(context: Context) {
    val ocrDataDirectory: File = File(context.filesDir, "ocr")
}

package io.gallero.sdk.persistence

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import io.gallero.sdk.persistence.fileio.FileIOProcessor
import java.io.File

/**
 * Each page keeps its images in a folder of its own: pages/<pageId>/original.jpg and document.jpg.
 */
class PageFileStorage(context: Context, private val fileIOProcessor: FileIOProcessor) {

    enum class PageFileType {
        ORIGINAL,
        DOCUMENT
    }

    private val pagesDir = File(context.filesDir, "pages")

    fun getImageURI(pageId: String, pageFileType: PageFileType): Uri =
            Uri.fromFile(File(File(pagesDir, pageId), pageFileType.name.lowercase() + ".jpg"))

    fun getImage(file: File): Bitmap? = fileIOProcessor.readImage(file)
}

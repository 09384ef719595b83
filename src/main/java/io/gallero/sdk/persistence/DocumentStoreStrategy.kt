package io.gallero.sdk.persistence

import android.content.Context
import java.io.File

/**
 * Each document has a folder named by its id, holding the document file.
 */
class DocumentStoreStrategy(context: Context) {

    private val documentsDir = File(context.filesDir, "documents")

    fun getDocumentDir(id: String): File = File(documentsDir, id)

    fun getDocumentFile(id: String, name: String): File = File(getDocumentDir(id), name)
}

package io.gallero.sdk.blob

import io.gallero.sdk.entity.Language
import io.gallero.sdk.persistence.BlobStoreStrategy
import java.io.File

class BlobManager(private val blobStoreStrategy: BlobStoreStrategy) {

    /**
     * The "tessdata" folder, created when missing.
     */
    val ocrBlobsDirectory: File
        get() = File(blobStoreStrategy.ocrDataDirectory, "tessdata").apply { mkdirs() }

    /**
     * Every language whose "<code>.traineddata" lies in [ocrBlobsDirectory], read anew on each call.
     */
    val allLanguagesWithAvailableOcrBlobs: Set<Language>
        get() = ocrBlobsDirectory.let { dir ->
            Language.values().filter { File(dir, "${it.getOcrBlobLanguageTag()}.traineddata").exists() }.toSet()
        }
}

package io.gallero.sdk.docprocessing.compose

import android.content.Context
import org.apache.commons.io.FileUtils
import java.io.File

/**
 * A folder in the context's cache dir for temporary files of PDF composing.
 */
class ComposerCache(context: Context) {
    val cacheDir: File = File(context.cacheDir, "composer")

    fun clear() {
        FileUtils.deleteQuietly(cacheDir)
    }
}

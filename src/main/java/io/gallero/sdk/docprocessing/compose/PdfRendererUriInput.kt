package io.gallero.sdk.docprocessing.compose

import android.net.Uri

/**
 * When encrypted is true, the URIs are read through the file IO processor.
 */
data class PdfRendererUriInput(val uris: List<Uri>, val encrypted: Boolean) : PdfRendererInput()

/*
 * Page list input for composing a PDF, one page per entry.
 */
package io.gallero.sdk.docprocessing.compose

import io.gallero.sdk.persistence.Page

data class PdfRendererPagesInput(val pages: List<Page>) : PdfRendererInput()

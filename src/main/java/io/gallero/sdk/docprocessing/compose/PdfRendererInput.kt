package io.gallero.sdk.docprocessing.compose

/**
 * The images that [SimpleComposer] puts into a PDF, one page each.
 */
sealed class PdfRendererInput

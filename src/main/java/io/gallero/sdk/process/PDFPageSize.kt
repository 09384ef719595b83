/*
 * Page size options: A4, US letter, or taken from the image.
 */
package io.gallero.sdk.process

enum class PDFPageSize {
    A4,
    US_LETTER,
    FROM_IMAGE
}

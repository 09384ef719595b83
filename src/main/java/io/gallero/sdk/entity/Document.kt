/*
 * Mutable record of a document's id, file name, OCR state, text and language.
 */
package io.gallero.sdk.entity

class Document {
    var id: String = ""
    var name: String = ""
    var ocrStatus: OcrStatus? = null
    var ocrText: String? = null
    var language: Language? = null
}

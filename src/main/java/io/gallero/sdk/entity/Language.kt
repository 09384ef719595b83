package io.gallero.sdk.entity

/**
 * OCR languages, each with the Tesseract code that names its "<code>.traineddata" blob.
 */
enum class Language(private val ocrBlobLanguageTag: String) {
    ENGLISH("eng"),
    GERMAN("deu"),
    FRENCH("fra"),
    SPANISH("spa"),
    ITALIAN("ita");

    fun getOcrBlobLanguageTag(): String = ocrBlobLanguageTag

    companion object {
        fun languageCodes(languages: Collection<Language>): List<String> = languages.map { it.ocrBlobLanguageTag }
    }
}

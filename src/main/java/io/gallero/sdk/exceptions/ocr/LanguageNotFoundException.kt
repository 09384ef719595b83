/*
 * An unchecked exception; tests expect it when a language's data is missing.
 */
package io.gallero.sdk.exceptions.ocr

class LanguageNotFoundException(message: String) : RuntimeException(message)

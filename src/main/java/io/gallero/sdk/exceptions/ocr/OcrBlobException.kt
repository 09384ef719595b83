/*
 * A checked IOException subtype that carries only a message.
 */
package io.gallero.sdk.exceptions.ocr

import java.io.IOException

class OcrBlobException(message: String) : IOException(message)

/*
 * A checked IOException subtype that carries only a message.
 */
package io.gallero.sdk.exceptions.imageprocessing

import java.io.IOException

class BitmapAccessException(message: String) : IOException(message)

/*
 * Hands out one shared Logger, created once together with the object.
 */
package io.gallero.sdk.util.log

object LoggerProvider {
    private val logger = Logger()

    @JvmStatic
    fun getLogger(): Logger = logger
}

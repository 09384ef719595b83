/*
 * Writes debug messages to Android's Log, and exceptions under the tag GalleroSDK.
 */
package io.gallero.sdk.util.log

import android.util.Log

class Logger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun logException(throwable: Throwable) {
        Log.e("GalleroSDK", throwable.message, throwable)
    }
}

/*
 * Reads and writes whole files in memory, encrypting with AES/CBC/PKCS5Padding when a key is
 * present. An encrypted file is a 16-byte random IV followed by the ciphertext. read reverses
 * write only when both use the same key, and the encryption mode is fixed when the object is
 * built.
 */
package io.gallero.sdk.persistence.fileio

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.IOException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

/**
 * Reads and writes files, encrypted with AES when a key is given. An encrypted file holds a random
 * IV followed by the cipher text.
 */
class FileIOProcessor(private val key: SecretKey?) {

    val useEncryption: Boolean
        get() = key != null

    /**
     * Returns null when the decrypted or plain bytes do not decode as an image.
     */
    @Throws(IOException::class)
    fun readImage(file: File): Bitmap? = read(file).let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    @Throws(IOException::class)
    fun readImage(uri: Uri): Bitmap? = readImage(File(uri.path!!))

    @Throws(IOException::class)
    fun write(bytes: ByteArray, file: File) {
        if (key == null) {
            file.writeBytes(bytes)
            return
        }
        // A fresh IV on every write, so writing the same bytes twice gives different files.
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        // PKCS5 pads up to the next 16-byte block, so 100 plain bytes become 16 + 112 = 128 stored
        // bytes.
        file.writeBytes(iv + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(bytes))
    }

    @Throws(IOException::class)
    internal fun read(file: File): ByteArray {
        val bytes = file.readBytes()
        if (key == null) {
            return bytes
        }
        return try {
            // The first 16 bytes are the IV and the rest is the ciphertext; a wrong key or an
            // unencrypted file usually fails the padding check.
            cipher(Cipher.DECRYPT_MODE, bytes.copyOf(IV_SIZE)).doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE)
        } catch (e: java.security.GeneralSecurityException) {
            // Security failures become IOException, so callers handle them like any other read
            // error.
            throw IOException("Cannot decrypt $file", e)
        }
    }

    private fun cipher(mode: Int, iv: ByteArray): Cipher =
            Cipher.getInstance(TRANSFORMATION).apply { init(mode, key, IvParameterSpec(iv)) }

    private companion object {
        const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
        const val IV_SIZE = 16
    }
}

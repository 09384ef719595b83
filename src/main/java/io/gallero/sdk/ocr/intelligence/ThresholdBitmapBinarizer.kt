/*
 * Maps every pixel to pure black or white by its integer luminance and returns a new ARGB_8888
 * bitmap.
 */
package io.gallero.sdk.ocr.intelligence

import android.graphics.Bitmap
import android.graphics.Color

/**
 * A new bitmap in black and white: black where the luminance of a pixel lies below the threshold.
 */
class ThresholdBitmapBinarizer : OcrPdfRenderer.BitmapBinarizer {

    override fun binarizeBitmap(bitmap: Bitmap, recycle: Boolean): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        // One int per pixel, so a 900×200 bitmap needs 180,000 entries held at once.
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        for (i in pixels.indices) {
            val pixel = pixels[i]
            // The weights sum to 1000, so grey rgb(190,190,190) gives 190, which is not below 128
            // and becomes white.
            val luminance = (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000
            pixels[i] = if (luminance < LUMINANCE_THRESHOLD) Color.BLACK else Color.WHITE
        }
        // Recycling is safe here because the pixels were already copied into the array.
        if (recycle) {
            bitmap.recycle()
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    private companion object {
        const val LUMINANCE_THRESHOLD = 128
    }
}

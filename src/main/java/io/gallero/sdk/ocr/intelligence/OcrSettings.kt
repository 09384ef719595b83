/*
 * Immutable OCR options created through Builder, where binarizeImage defaults to true and the
 * setter returns the builder so calls chain before build.
 */
package io.gallero.sdk.ocr.intelligence

class OcrSettings private constructor(val binarizeImage: Boolean) {

    class Builder {
        var binarizeImage = true
            private set

        fun binarizeImage(binarizeImage: Boolean): Builder {
            this.binarizeImage = binarizeImage
            return this
        }

        fun build(): OcrSettings {
            return OcrSettings(this)
        }
    }

    private constructor(builder: Builder) : this(binarizeImage = builder.binarizeImage)
}

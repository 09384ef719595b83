// Stand-in for tess-two's Pix: a Leptonica image of the system's library, through JNA.
package com.googlecode.leptonica.android;

import com.googlecode.tesseract.android.TesseractLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

public class Pix {
    private final Pointer nativePix;

    public Pix(Pointer nativePix) {
        this.nativePix = nativePix;
    }

    public Pointer getNativePix() {
        return nativePix;
    }

    public int getWidth() {
        return TesseractLibrary.INSTANCE.pixGetWidth(nativePix);
    }

    public int getHeight() {
        return TesseractLibrary.INSTANCE.pixGetHeight(nativePix);
    }

    public void recycle() {
        // Unlike tess-two, which ignores a second recycle, this keeps no recycled state.
        TesseractLibrary.INSTANCE.pixDestroy(new PointerByReference(nativePix));
    }
}

// Stand-in for tess-two's ReadFile: a bitmap becomes a Leptonica image by way of PNG bytes.
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

import com.googlecode.tesseract.android.TesseractLibrary;

import java.io.ByteArrayOutputStream;

public class ReadFile {
    public static Pix readBitmap(Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        return new Pix(TesseractLibrary.INSTANCE.pixReadMem(bytes, bytes.length));
    }
}

// Stand-in for tess-two's TessBaseAPI, whose Android native code can't load here: the members that
// the module calls, handed on to the system's libtesseract through JNA.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.sun.jna.Pointer;

import java.io.File;

public class TessBaseAPI {
    public static final class PageSegMode {
        public static final int PSM_AUTO_OSD = 1;
    }

    public static final class PageIteratorLevel {
        public static final int RIL_PARA = 1;
        public static final int RIL_TEXTLINE = 2;
        public static final int RIL_WORD = 3;
    }

    // The resolution given to Tesseract for every page; it sets the size of PDF pages.
    private static final int SOURCE_RESOLUTION = 300;

    private static final TesseractLibrary LIB = TesseractLibrary.INSTANCE;

    final Pointer handle = LIB.TessBaseAPICreate();

    /** As in tess-two, datapath is the folder that holds "tessdata/"; languages are joined by "+". */
    public boolean init(String datapath, String language) {
        return LIB.TessBaseAPIInit3(handle, new File(datapath, "tessdata").getPath(), language) == 0;
    }

    public int getPageSegMode() {
        return LIB.TessBaseAPIGetPageSegMode(handle);
    }

    public void setPageSegMode(int mode) {
        LIB.TessBaseAPISetPageSegMode(handle, mode);
    }

    /** Tesseract takes its own copy of the image. */
    public void setImage(Bitmap bitmap) {
        Pix pix = ReadFile.readBitmap(bitmap);
        LIB.TessBaseAPISetImage2(handle, pix.getNativePix());
        pix.recycle();
    }

    /** Recognizes the image if that was not done yet; trimmed as in tess-two. */
    public String getUTF8Text() {
        String text = TesseractLibrary.takeText(LIB.TessBaseAPIGetUTF8Text(handle));
        return text != null ? text.trim() : null;
    }

    public Pix getThresholdedImage() {
        Pointer pix = LIB.TessBaseAPIGetThresholdedImage(handle);
        return pix != null ? new Pix(pix) : null;
    }

    /** Null before the image is recognized. */
    public ResultIterator getResultIterator() {
        Pointer iterator = LIB.TessBaseAPIGetIterator(handle);
        return iterator != null ? new ResultIterator(iterator) : null;
    }

    public boolean beginDocument(TessPdfRenderer renderer) {
        return LIB.TessResultRendererBeginDocument(renderer.handle, "");
    }

    /**
     * Recognizes imageToProcess and adds it as a page; the visible page image comes from the file
     * imageToWrite, or from imageToProcess itself when that path is empty.
     */
    public boolean addPageToDocument(Pix imageToProcess, String imageToWrite, TessPdfRenderer renderer) {
        Pointer visible = imageToWrite.isEmpty() ? LIB.pixClone(imageToProcess.getNativePix()) : LIB.pixRead(imageToWrite);
        return addPage(imageToProcess, visible, renderer);
    }

    /** Recognizes imageToProcess and adds it as a page that shows imageToWrite. */
    public boolean addPageToDocument(Pix imageToProcess, Pix imageToWrite, TessPdfRenderer renderer) {
        return addPage(imageToProcess, LIB.pixClone(imageToWrite.getNativePix()), renderer);
    }

    // Tesseract takes ownership of the visible image.
    private boolean addPage(Pix imageToProcess, Pointer visible, TessPdfRenderer renderer) {
        LIB.TessBaseAPISetImage2(handle, imageToProcess.getNativePix());
        LIB.TessBaseAPISetSourceResolution(handle, SOURCE_RESOLUTION);
        LIB.TessBaseAPISetInputImage(handle, visible);
        return LIB.TessBaseAPIRecognize(handle, null) == 0 && LIB.TessResultRendererAddImage(renderer.handle, handle);
    }

    public boolean endDocument(TessPdfRenderer renderer) {
        return LIB.TessResultRendererEndDocument(renderer.handle);
    }

    /** The PDF of a renderer made without an output path. */
    public byte[] getOutputBuffer(TessPdfRenderer renderer) {
        return renderer.readOutput();
    }

    public void end() {
        LIB.TessBaseAPIEnd(handle);
        LIB.TessBaseAPIDelete(handle);
    }
}

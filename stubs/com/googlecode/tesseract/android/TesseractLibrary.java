// Stand-in for tess-two's native code: the C API of the system's libtesseract (and the Leptonica
// functions it links), bound through JNA.
package com.googlecode.tesseract.android;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Collections;

/**
 * Loaded once as INSTANCE with UTF-8 strings. Functions whose text Tesseract allocates return
 * Pointer, so takeText can copy it and then free it. TessBaseAPIGetDatapath returns String because
 * the API keeps ownership of that text.
 */
public interface TesseractLibrary extends Library {
    TesseractLibrary INSTANCE = Native.load("tesseract", TesseractLibrary.class,
            Collections.singletonMap(Library.OPTION_STRING_ENCODING, "UTF-8"));

    Pointer TessBaseAPICreate();
    int TessBaseAPIInit3(Pointer api, String datapath, String language);
    String TessBaseAPIGetDatapath(Pointer api);
    void TessBaseAPISetPageSegMode(Pointer api, int mode);
    int TessBaseAPIGetPageSegMode(Pointer api);
    void TessBaseAPISetImage2(Pointer api, Pointer pix);
    void TessBaseAPISetSourceResolution(Pointer api, int ppi);
    void TessBaseAPISetInputImage(Pointer api, Pointer pix);
    int TessBaseAPIRecognize(Pointer api, Pointer monitor);
    Pointer TessBaseAPIGetUTF8Text(Pointer api);
    Pointer TessBaseAPIGetThresholdedImage(Pointer api);
    Pointer TessBaseAPIGetIterator(Pointer api);
    void TessBaseAPIEnd(Pointer api);
    void TessBaseAPIDelete(Pointer api);
    void TessDeleteText(Pointer text);

    Pointer TessPDFRendererCreate(String outputbase, String datadir, boolean textonly);
    boolean TessResultRendererBeginDocument(Pointer renderer, String title);
    boolean TessResultRendererAddImage(Pointer renderer, Pointer api);
    boolean TessResultRendererEndDocument(Pointer renderer);
    void TessDeleteResultRenderer(Pointer renderer);

    Pointer TessResultIteratorGetPageIterator(Pointer iterator);
    void TessPageIteratorBegin(Pointer pageIterator);
    boolean TessResultIteratorNext(Pointer iterator, int level);
    Pointer TessResultIteratorGetUTF8Text(Pointer iterator, int level);
    boolean TessPageIteratorBoundingBox(Pointer pageIterator, int level, IntByReference left, IntByReference top,
                                        IntByReference right, IntByReference bottom);
    float TessResultIteratorConfidence(Pointer iterator, int level);
    void TessResultIteratorDelete(Pointer iterator);

    Pointer pixReadMem(byte[] data, long size);
    Pointer pixRead(String filename);
    Pointer pixClone(Pointer pix);
    int pixGetWidth(Pointer pix);
    int pixGetHeight(Pointer pix);
    void pixDestroy(PointerByReference pix);

    /** Reads a text that Tesseract allocated, then frees it. */
    static String takeText(Pointer text) {
        if (text == null) {
            return null;
        }
        String string = text.getString(0, "UTF-8");
        INSTANCE.TessDeleteText(text);
        return string;
    }
}

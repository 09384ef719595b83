// Stand-in for tess-two's ResultIterator: a result iterator of the system's libtesseract, through JNA.
package com.googlecode.tesseract.android;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

/**
 * Reads recognition results through JNA: begin and bounding boxes go through the page iterator
 * taken from the result iterator, while stepping, text and confidence use the result iterator.
 */
public class ResultIterator {
    private static final TesseractLibrary LIB = TesseractLibrary.INSTANCE;

    private final Pointer iterator;
    private final Pointer pageIterator;

    ResultIterator(Pointer iterator) {
        this.iterator = iterator;
        this.pageIterator = LIB.TessResultIteratorGetPageIterator(iterator);
    }

    public void begin() {
        LIB.TessPageIteratorBegin(pageIterator);
    }

    public boolean next(int level) {
        return LIB.TessResultIteratorNext(iterator, level);
    }

    public String getUTF8Text(int level) {
        return TesseractLibrary.takeText(LIB.TessResultIteratorGetUTF8Text(iterator, level));
    }

    /** Left, top, right and bottom in pixels; empty when the element has no box. */
    public int[] getBoundingBox(int level) {
        IntByReference left = new IntByReference();
        IntByReference top = new IntByReference();
        IntByReference right = new IntByReference();
        IntByReference bottom = new IntByReference();
        if (!LIB.TessPageIteratorBoundingBox(pageIterator, level, left, top, right, bottom)) {
            return new int[0];
        }
        return new int[] {left.getValue(), top.getValue(), right.getValue(), bottom.getValue()};
    }

    public float confidence(int level) {
        return LIB.TessResultIteratorConfidence(iterator, level);
    }

    public void delete() {
        LIB.TessResultIteratorDelete(iterator);
    }
}

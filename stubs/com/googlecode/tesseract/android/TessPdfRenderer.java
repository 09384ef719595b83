// Stand-in for tess-two's TessPdfRenderer: the PDF renderer of the system's libtesseract, through
// JNA. Tesseract writes "<outputPath>.pdf"; without an output path it writes to a temporary file,
// whose bytes getOutputBuffer returns.
package com.googlecode.tesseract.android;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.UUID;

import com.sun.jna.Pointer;

public class TessPdfRenderer {
    final Pointer handle;
    private final File outputFile;
    private final boolean temporary;

    public TessPdfRenderer(TessBaseAPI baseApi) {
        this(baseApi, new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString()).getPath(), true);
    }

    public TessPdfRenderer(TessBaseAPI baseApi, String outputPath) {
        this(baseApi, outputPath, false);
    }

    private TessPdfRenderer(TessBaseAPI baseApi, String outputPath, boolean temporary) {
        TesseractLibrary lib = TesseractLibrary.INSTANCE;
        handle = lib.TessPDFRendererCreate(outputPath, lib.TessBaseAPIGetDatapath(baseApi.handle), false);
        outputFile = new File(outputPath + ".pdf");
        this.temporary = temporary;
    }

    byte[] readOutput() {
        try {
            return Files.readAllBytes(outputFile.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void recycle() {
        TesseractLibrary.INSTANCE.TessDeleteResultRenderer(handle);
        if (temporary) {
            outputFile.delete();
        }
    }
}

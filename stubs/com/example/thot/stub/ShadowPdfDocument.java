package com.example.thot.stub;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for PdfDocument's native renderer, which Robolectric lacks (registered in
 * robolectric.properties). The document and its pages get handles so that PdfDocument's own code
 * runs; writeTo writes the text that was drawn on each page, a line for each drawText, as plain
 * text instead of a rendered PDF.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    @RealObject private PdfDocument real;
    private final StringBuilder texto = new StringBuilder();

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    /**
     * Page size and bounds are ignored here, unlike Android.
     */
    @Implementation
    protected static long nativeStartPage(long documento, int largura, int altura,
                                          int esquerda, int topo, int direita, int base) {
        // A canvas handle that Robolectric knows, so that the page's canvas records and releases.
        return new Canvas().getNativeCanvasWrapper();
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        ShadowLegacyCanvas canvas = Shadow.extract(page.getCanvas());
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            texto.append(canvas.getDrawnTextEvent(i).text).append('\n');
        }
        reflector(PdfDocumentReflector.class, real).finishPage(page);
    }

    @Implementation
    protected void nativeWriteTo(long documento, OutputStream saida, byte[] buffer) throws IOException {
        // The buffer goes unused, and the output is UTF-8 text rather than the PDF Android writes.
        saida.write(texto.toString().getBytes(StandardCharsets.UTF_8));
    }

    @ForType(PdfDocument.class)
    interface PdfDocumentReflector {
        @Direct
        void finishPage(PdfDocument.Page page);
    }
}

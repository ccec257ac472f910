// Stand-in for the device's PDF renderer: a Robolectric shadow of android.graphics.pdf.PdfRenderer that reads the document with Apache PDFBox.
package com.solteto.vinograd.host;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The platform renders with pdfium through JNI, which the host lacks. Only the public API is
 * shadowed: the (ParcelFileDescriptor) constructor, getPageCount, openPage, shouldScaleForPrinting
 * and close; ShadowPdfRendererPage draws the pages. As on the device the renderer owns the
 * descriptor and closes it in close(), allows one open page at a time, and refuses use after
 * close. The file is mapped read-only, so the descriptor's position is left alone.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject
    private PdfRenderer realRenderer;

    private ParcelFileDescriptor input;
    private PDDocument document;
    private PDFRenderer pageRenderer;
    private PdfRenderer.Page openedPage;
    private boolean closed;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        if (input == null) {
            throw new NullPointerException("input cannot be null");
        }
        this.input = input;

        // The channel is not closed: that would close the descriptor, which close() does.
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        MappedByteBuffer data = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        try {
            document = Loader.loadPDF(new RandomAccessReadBuffer(data));
        } catch (IOException e) {
            throw new IOException("file not in PDF format or corrupted", e);
        }
        pageRenderer = new PDFRenderer(document);
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        if (openedPage != null) {
            throw new IllegalStateException("Current page not closed");
        }
        if (index < 0 || index >= document.getNumberOfPages()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        openedPage = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer),
                ClassParameter.from(int.class, index));
        return openedPage;
    }

    /**
     * True unless the document's viewer preferences ask printing not to scale.
     */
    @Implementation
    protected boolean shouldScaleForPrinting() {
        throwIfClosed();
        PDViewerPreferences preferences = document.getDocumentCatalog().getViewerPreferences();
        return preferences == null
                || !PDViewerPreferences.PRINT_SCALING.None.name().equals(preferences.getPrintScaling());
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        if (openedPage != null) {
            throw new IllegalStateException("Current page not closed");
        }
        closed = true;
        try {
            document.close();
            input.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void throwIfClosed() {
        if (closed) {
            throw new IllegalStateException("Already closed");
        }
    }

    PDDocument getDocument() {
        throwIfClosed();
        return document;
    }

    PDFRenderer getPageRenderer() {
        throwIfClosed();
        return pageRenderer;
    }

    void onPageClosed(PdfRenderer.Page page) {
        if (openedPage == page) {
            openedPage = null;
        }
    }
}

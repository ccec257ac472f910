// Stand-in for the device's PDF renderer: a Robolectric shadow of android.graphics.pdf.PdfRenderer.Page that draws the page with Apache PDFBox.
package com.solteto.vinograd.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.RenderDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * A page of ShadowPdfRenderer. Its size is the crop box in points, turned by the page rotation.
 * render() does what the platform does: a null transform stretches the page over the clip (or
 * the whole bitmap), a transform maps page points to bitmap pixels; only ARGB_8888 bitmaps, a
 * clip inside the bitmap and one render mode are accepted. PDFBox paints into a transparent image
 * that is blended over the bitmap's pixels inside the clip, so an unpainted page background stays
 * transparent, as with pdfium.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {

    @RealObject
    private PdfRenderer.Page realPage;

    private ShadowPdfRenderer renderer;
    private int index;
    private int width;
    private int height;
    private boolean closed;

    @Implementation
    protected void __constructor__(PdfRenderer outer, int index) {
        this.renderer = Shadow.extract(outer);
        this.index = index;

        PDPage page = renderer.getDocument().getPage(index);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        width = (int) (turned ? box.getHeight() : box.getWidth());
        height = (int) (turned ? box.getWidth() : box.getHeight());
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        throwIfClosed();
        if (destination.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Unsupported pixel format");
        }
        if (destClip != null && (destClip.left < 0 || destClip.top < 0
                || destClip.right > destination.getWidth() || destClip.bottom > destination.getHeight())) {
            throw new IllegalArgumentException("destBounds not in destination");
        }
        if (transform != null && !transform.isAffine()) {
            throw new IllegalArgumentException("transform not affine");
        }
        if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT) {
            throw new IllegalArgumentException("Unsupported render mode");
        }

        Rect clip = destClip != null ? destClip
                : new Rect(0, 0, destination.getWidth(), destination.getHeight());
        if (clip.isEmpty()) {
            return;
        }

        AffineTransform pageToBitmap;
        if (transform == null) {
            pageToBitmap = new AffineTransform((double) clip.width() / width, 0, 0,
                    (double) clip.height() / height, clip.left, clip.top);
        } else {
            float[] v = new float[9];
            transform.getValues(v);
            pageToBitmap = new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y],
                    v[Matrix.MSKEW_X], v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
        }

        // Only the clip is painted, in an image of the clip's size.
        BufferedImage image = new BufferedImage(clip.width(), clip.height(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            // PDFBox clears the page area first; a transparent background keeps it unpainted.
            graphics.setBackground(new Color(0, 0, 0, 0));
            graphics.translate(-clip.left, -clip.top);
            graphics.transform(pageToBitmap);
            renderer.getPageRenderer().renderPageToGraphics(index, graphics, 1f, 1f,
                    renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT
                            ? RenderDestination.PRINT : RenderDestination.VIEW);
        } catch (IOException e) {
            throw new IllegalStateException("page " + index + " could not be rendered", e);
        } finally {
            graphics.dispose();
        }

        int w = clip.width();
        int h = clip.height();
        int[] source = image.getRGB(0, 0, w, h, null, 0, w);
        int[] pixels = new int[w * h];
        destination.getPixels(pixels, 0, w, clip.left, clip.top, w, h);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = over(source[i], pixels[i]);
        }
        destination.setPixels(pixels, 0, w, clip.left, clip.top, w, h);
    }

    /**
     * Source-over blend of two unpremultiplied ARGB colours.
     */
    private static int over(int src, int dst) {
        int sa = src >>> 24;
        if (sa == 255) return src;
        if (sa == 0) return dst;

        int da = dst >>> 24;
        int outA = sa + da * (255 - sa) / 255;
        if (outA == 0) return 0;

        int r = (((src >> 16) & 0xff) * sa + ((dst >> 16) & 0xff) * da * (255 - sa) / 255) / outA;
        int g = (((src >> 8) & 0xff) * sa + ((dst >> 8) & 0xff) * da * (255 - sa) / 255) / outA;
        int b = ((src & 0xff) * sa + (dst & 0xff) * da * (255 - sa) / 255) / outA;
        return (outA << 24) | (r << 16) | (g << 8) | b;
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        closed = true;
        renderer.onPageClosed(realPage);
    }

    private void throwIfClosed() {
        if (closed) {
            throw new IllegalStateException("Already closed");
        }
    }
}

/*
 * Remplacant de android.graphics.pdf.PdfRenderer (le moteur de rendu PDF natif d'Android, absent
 * sous Robolectric), branche comme ombre Robolectric par robolectric.properties. Le document est lu
 * depuis le ParcelFileDescriptor et chaque page est rendue par pdfbox, mise a l'echelle du bitmap.
 */
package fr.elrara.univoqchantier;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject
    private PdfRenderer renderer;

    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor pfd) throws IOException {
        document = Loader.loadPDF(new FileInputStream(pfd.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Unlike Android, nothing checks that an earlier page is still open, so several pages can
        // be open at once.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, renderer),
                ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer parent;
        private int index;
        private PDRectangle taille;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.parent = Shadow.extract(renderer);
            this.index = index;
            this.taille = parent.document.getPage(index).getCropBox();
        }

        /** Largeur en points. */
        @Implementation
        protected int getWidth() {
            return Math.round(taille.getWidth());
        }

        @Implementation
        protected int getHeight() {
            return Math.round(taille.getHeight());
        }

        /** Rend la page entiere sur le bitmap, a son echelle (sans decoupe ni matrice). */
        @Implementation
        protected void render(Bitmap bitmap, Rect decoupe, Matrix matrice, int mode) throws IOException {
            // The mode is ignored too, where Android throws IllegalArgumentException unless it is
            // exactly the display or the print mode; the scale comes from the width alone, so an
            // image taller than the bitmap is cut at its bottom edge.
            float echelle = bitmap.getWidth() / taille.getWidth();
            BufferedImage image = new PDFRenderer(parent.document).renderImage(index, echelle);
            int l = Math.min(bitmap.getWidth(), image.getWidth());
            int h = Math.min(bitmap.getHeight(), image.getHeight());
            int[] px = image.getRGB(0, 0, l, h, null, 0, l);
            bitmap.setPixels(px, 0, l, 0, 0, l, h);
        }

        @Implementation
        protected void close() {
        }
    }
}

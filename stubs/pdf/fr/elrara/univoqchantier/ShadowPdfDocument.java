/*
 * Remplacant de android.graphics.pdf.PdfDocument (l'ecrivain PDF natif d'Android, absent sous
 * Robolectric), branche comme ombre Robolectric par robolectric.properties. Chaque page se dessine
 * sur un bitmap de sa taille (dessin reel en mode graphique NATIVE) ; writeTo en fait un vrai PDF
 * d'une page par page dessinee, avec pdfbox.
 */
package fr.elrara.univoqchantier;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import dalvik.system.CloseGuard;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    /** Pixels par point : le double, pour que le texte reste lisible. */
    private static final float ECHELLE = 2f;

    @RealObject
    private PdfDocument document;

    private final List<Bitmap> pages = new ArrayList<>();
    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private Bitmap enCours;

    /**
     * Unlike Android, nothing checks here that the document is still open or that the previous
     * page was finished, where Android throws IllegalStateException; a second call simply replaces
     * the unfinished bitmap.
     */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        enCours = Bitmap.createBitmap(Math.round(info.getPageWidth() * ECHELLE),
                Math.round(info.getPageHeight() * ECHELLE), Bitmap.Config.ARGB_8888);
        enCours.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(enCours);
        canvas.scale(ECHELLE, ECHELLE);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add(enCours);
        infos.add(page.getInfo());
        enCours = null;
    }

    /**
     * Each page is written as one lossless image at twice its point size, unlike Android, which
     * writes the drawn content as vector PDF.
     */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages.size(); i++) {
                Bitmap b = pages.get(i);
                PDRectangle taille = new PDRectangle(infos.get(i).getPageWidth(), infos.get(i).getPageHeight());
                PDPage page = new PDPage(taille);
                doc.addPage(page);
                int l = b.getWidth(), h = b.getHeight();
                int[] px = new int[l * h];
                b.getPixels(px, 0, l, 0, 0, l, h);
                BufferedImage image = new BufferedImage(l, h, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, l, h, px, 0, l);
                try (PDPageContentStream flux = new PDPageContentStream(doc, page)) {
                    flux.drawImage(LosslessFactory.createFromImage(doc, image), 0, 0,
                            taille.getWidth(), taille.getHeight());
                }
            }
            doc.save(out);
        }
    }

    @Implementation
    protected void close() {
        pages.clear();
        infos.clear();
        ((CloseGuard) ReflectionHelpers.getField(document, "mCloseGuard")).close();
    }
}

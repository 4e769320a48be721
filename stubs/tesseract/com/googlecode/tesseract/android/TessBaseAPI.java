/*
 * Remplacant de TessBaseAPI (l'API Java de tess-two / Tesseract4Android), bibliotheque native
 * Android qui ne tourne pas sur une JVM. Seuls les membres appeles par Ocr sont la ; chacun passe
 * la main a Tesseract lui-meme par tess4j (TessAPI1 sur la libtesseract5 de Debian), avec les
 * pixels du Bitmap.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI1;

import java.io.File;
import java.nio.ByteBuffer;

public class TessBaseAPI {

    /** Modes de segmentation, aux valeurs de Tesseract. */
    public static final class PageSegMode {
        public static final int PSM_SINGLE_COLUMN = 4;
        public static final int PSM_SINGLE_BLOCK = 6;
    }

    private ITessAPI.TessBaseAPI moteur = TessAPI1.TessBaseAPICreate();

    /** dossierParent contient tessdata/, comme pour tess-two. */
    public boolean init(String dossierParent, String langue) {
        return TessAPI1.TessBaseAPIInit3(moteur, new File(dossierParent, "tessdata").getPath(), langue) == 0;
    }

    public boolean setVariable(String nom, String valeur) {
        return TessAPI1.TessBaseAPISetVariable(moteur, nom, valeur) == 1;
    }

    public void setPageSegMode(int mode) {
        TessAPI1.TessBaseAPISetPageSegMode(moteur, mode);
    }

    /** Passe les pixels du Bitmap au moteur, en RVB 8 bits. */
    public void setImage(Bitmap bmp) {
        int l = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[l * h];
        bmp.getPixels(px, 0, l, 0, 0, l, h);
        ByteBuffer octets = ByteBuffer.allocateDirect(px.length * 3);
        for (int p : px) octets.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p);
        octets.flip();
        TessAPI1.TessBaseAPISetImage(moteur, octets, l, h, 3, l * 3);
    }

    public String getUTF8Text() {
        Pointer texte = TessAPI1.TessBaseAPIGetUTF8Text(moteur);
        if (texte == null) return null;
        try { return texte.getString(0, "UTF-8"); }
        finally { TessAPI1.TessDeleteText(texte); }
    }

    /** Confiance de chaque mot de la derniere lecture (la liste native finit par -1). */
    public int[] wordConfidences() {
        IntByReference liste = TessAPI1.TessBaseAPIAllWordConfidences(moteur);
        if (liste == null) return new int[0];
        Pointer p = liste.getPointer();
        int n = 0;
        while (p.getInt(n * 4L) != -1) n++;
        int[] c = p.getIntArray(0, n);
        TessAPI1.TessDeleteIntArray(p.getByteBuffer(0, (n + 1) * 4L).asIntBuffer());
        return c;
    }

    public String getInitLanguagesAsString() {
        return TessAPI1.TessBaseAPIGetInitLanguagesAsString(moteur);
    }

    public void clear() {
        TessAPI1.TessBaseAPIClear(moteur);
    }

    public void recycle() {
        TessAPI1.TessBaseAPIEnd(moteur);
        TessAPI1.TessBaseAPIDelete(moteur);
        moteur = null;
    }
}

/*
 * Checks OCR on synthetic images. A helper draws a light sheet with typed lines on a dark
 * background and saves it as a JPEG, and the other test classes reuse it. One test closes the
 * shared engine first, so the scanner state moves from "modele-absent" to "pret" across a single
 * read. The other test feeds a blank image and expects a failure with a reason.
 */
package fr.elrara.univoqchantier;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OcrTest {

    /** Photo d'une feuille claire posee sur un fond plus sombre, avec quelques lignes. */
    static File photoDeFeuille(File dossier, String... lignes) throws Exception {
        // The sheet spans 150 to 1250 by 150 to 1650 inside a 1400 x 1800 frame, so it has a
        // darker border on every side; baselines sit at 300 + i x 90, so the fourth line is at
        // 570.
        Bitmap b = Bitmap.createBitmap(1400, 1800, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(70, 60, 50));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.rgb(250, 250, 245));
        c.drawRect(150, 150, 1250, 1650, p);
        p.setColor(Color.BLACK);
        p.setTextSize(44);
        for (int i = 0; i < lignes.length; i++) c.drawText(lignes[i], 220, 300 + i * 90, p);
        // The file name is fixed, so a second call in the same folder overwrites the previous
        // photo.
        File f = new File(dossier, "feuille.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 92, out); }
        return f;
    }

    @Test
    public void lireOcrLitLaFeuille() throws Exception {
        // Moteur neuf, comme au premier lancement (un test precedent a pu l'ouvrir).
        Ocr.fermer();
        Hote h = new Hote();
        assertEquals("modele-absent", new JSONObject(h.pont.etatScanner()).getString("etat"));
        File photo = photoDeFeuille(h.act.getFilesDir(), "FACTURE MATERIAUX", "Ciment gris 35 sacs 420,00",
                "Sable lavé 12,50", "TOTAL TTC 1 234,50");
        h.pont.lireOcr(photo.getAbsolutePath());
        JSONObject r = h.reponse("ocr");
        assertTrue(r.getBoolean("ok"));
        assertTrue(r.getString("texte").contains("TOTAL TTC"));
        // The four lines hold fourteen words and three decimal amounts, so the thresholds leave
        // room for OCR misses.
        assertTrue(r.getInt("mots") >= 10);
        assertTrue(r.getInt("montants") >= 2);
        assertTrue(r.getBoolean("feuille"));
        assertEquals("pret", new JSONObject(h.pont.etatScanner()).getString("etat"));
    }

    @Test
    public void uneImageBlancheNeDonneRien() throws Exception {
        Hote h = new Hote();
        Bitmap b = Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        File f = new File(h.act.getFilesDir(), "blanc.png");
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        h.pont.lireOcr("blanc.png");
        JSONObject r = h.reponse("ocr");
        assertFalse(r.getBoolean("ok"));
        assertFalse(r.getString("raison").isEmpty());
    }
}

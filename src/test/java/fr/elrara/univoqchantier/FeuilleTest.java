/*
 * Tests the image code directly on Feuille.Img grey buffers, with no Android runner. It checks
 * finding and cropping a sheet on a background, brightness and detail contrast, magnification from
 * line height, power-of-two downsampling and the Otsu threshold. It also checks the word and
 * amount counters of Ocr.
 */
package fr.elrara.univoqchantier;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Arrays;

public class FeuilleTest {

    /** Fond sombre, feuille claire de (200,200) a (800,1100) portant des lignes sombres. */
    private static Feuille.Img feuilleSurFond() {
        // 1000×1300 image: background 70, sheet 235 from (200,200) to (800,1100), and dark strokes
        // (30) 12 rows thick every 60 rows. Each stroke is broken by a 25-px gap every 75 px,
        // where (x/25)%3 is 0.
        Feuille.Img im = new Feuille.Img(1000, 1300);
        for (int y = 0; y < im.h; y++) for (int x = 0; x < im.l; x++) {
            boolean feuille = x >= 200 && x < 800 && y >= 200 && y < 1100;
            boolean trait = feuille && x > 260 && x < 740 && (y - 260) % 60 < 12 && (x / 25) % 3 != 0;
            im.poser(x, y, trait ? 30 : feuille ? 235 : 70);
        }
        return im;
    }

    @Test
    public void laFeuilleEstTrouveeEtRecadree() {
        int[] quad = Feuille.detecter(feuilleSurFond());
        assertNotNull(quad);
        // Coins (haut-gauche, bas-gauche, bas-droit, haut-droit) autour de la feuille, avec sa marge.
        int[] attendu = {170, 155, 170, 1145, 830, 1145, 830, 155};
        // Each coordinate may be off by 60 px; the expected corners sit 30 px outside the sheet's
        // sides and 45 px above and below it.
        for (int i = 0; i < 8; i++) assertEquals(Arrays.toString(quad), attendu[i], quad[i], 60);
        // The crop around a 600×900 sheet must come out roughly that size, within the given
        // bounds.
        Feuille.Img coupee = Feuille.recadrer(feuilleSurFond(), quad, 2600);
        assertTrue(coupee.l > 600 && coupee.l < 800);
        assertTrue(coupee.h > 900 && coupee.h < 1200);

        Feuille.Etat etat = new Feuille.Etat();
        Feuille.preparer(feuilleSurFond(), Feuille.Reglages.production(), etat);
        assertTrue(etat.feuille);
    }

    /** Feuille de fond a fond2 (damier), claire a clair, des lignes sombres a marge px de ses bords. */
    private static Feuille.Img feuille(int l, int h, int x0, int y0, int x1, int y1, int fond, int fond2, int clair, int marge, int pas) {
        // Outside the sheet, 6-px squares alternate fond and fond2. Inside, a stroke covers the
        // first third of each pas-row period, inset by marge; a marge of 999 leaves no strokes at
        // all.
        Feuille.Img im = new Feuille.Img(l, h);
        for (int y = 0; y < h; y++) for (int x = 0; x < l; x++) {
            boolean dedans = x >= x0 && x < x1 && y >= y0 && y < y1;
            boolean trait = x >= x0 + marge && x < x1 - marge && y >= y0 + marge && y < y1 - marge && (y - y0 - marge) % pas < pas / 3;
            im.poser(x, y, !dedans ? ((x / 6 + y / 6) % 2 == 0 ? fond : fond2) : trait ? 30 : clair);
        }
        return im;
    }

    @Test
    public void laClarteEtLeDetailSeMesurentDansLaFeuille() {
        // Corners lie exactly on the sheet edges, in the same order detecter returns them.
        int[] quad = {200, 200, 200, 1100, 800, 1100, 800, 200};
        // Feuille grise a peine plus claire que le fond, sans texte : 35 niveaux d'ecart.
        assertTrue(Feuille.feuillePlusClaireQueLeFond(feuille(1000, 1300, 200, 200, 800, 1100, 115, 115, 150, 999, 24), quad, 0.06));
        // The same layout with only 10 levels between sheet and background must be rejected at the
        // same 0.06 setting.
        assertFalse(Feuille.feuillePlusClaireQueLeFond(feuille(1000, 1300, 200, 200, 800, 1100, 115, 115, 125, 999, 24), quad, 0.06));
        // Feuille ecrite sur un fond a peine texture.
        Feuille.Img ecrite = feuille(1000, 1300, 200, 200, 800, 1100, 100, 120, 210, 40, 24);
        // With strokes 8 rows thick every 24 rows on a lightly textured background, the sheet's
        // detail passes at a ratio of 1.5 but not 3.
        assertTrue(Feuille.feuillePlusDetailleeQueLeFond(ecrite, quad, 1.5f));
        assertFalse(Feuille.feuillePlusDetailleeQueLeFond(ecrite, quad, 3f));
    }

    @Test
    public void lAgrandissementSuitLaHauteurDesLignesDeLaFeuille() {
        // Feuille plus large que 1200 px, lignes de 24 px : la cible de 30 px donne 1,25.
        Feuille.Reglages reglages = Feuille.Reglages.production();
        reglages.agrandir = true;
        Feuille.Etat etat = new Feuille.Etat();
        // The sheet is 1300 px wide, and with pas 72 each stroke is 72/3 = 24 rows thick, which
        // preparer must measure as the line height.
        Feuille.preparer(feuille(1700, 1300, 200, 200, 1500, 1100, 70, 70, 235, 100, 72), reglages, etat);
        assertTrue(etat.feuille);
        assertEquals(24, etat.lignes, 2);
        assertEquals(1.25, etat.agrandissement, 0.1);
    }

    @Test
    public void uneImageUniformeNaPasDeFeuille() {
        Feuille.Img gris = new Feuille.Img(800, 600);
        Arrays.fill(gris.g, (byte) 128);
        // A flat grey image has no edge to find, so detection returns null.
        assertNull(Feuille.detecter(gris));
    }

    @Test
    public void echantillonnageEnPuissancesDeDeuxAuBudgetDe12M() {
        // The factor is the smallest power of two that keeps the pixel count within 12 million.
        // 4000×3000 is exactly 12M, so 1; 6000×4000 is 24M, so 2 (6M). 12000×9000 is 108M, and 2
        // still leaves 27M, so 4.
        assertEquals(1, Feuille.echantillonnage(4000, 3000));
        assertEquals(2, Feuille.echantillonnage(6000, 4000));
        assertEquals(4, Feuille.echantillonnage(12000, 9000));
        // 5000×3000 is 15M, so both sides are halved; 3000×2000 is under budget and returns the
        // same instance.
        Feuille.Img d = Feuille.decoder(new Feuille.Img(5000, 3000));
        assertEquals(2500, d.l);
        assertEquals(1500, d.h);
        Feuille.Img petite = new Feuille.Img(3000, 2000);
        assertSame(petite, Feuille.decoder(petite));
    }

    @Test
    public void seuilDOtsuEntreLesDeuxNiveaux() {
        Feuille.Img im = new Feuille.Img(100, 100);
        // A third of the pixels are 40 and the rest 200; the threshold falls on the dark level,
        // 40.
        for (int i = 0; i < im.g.length; i++) im.g[i] = (byte) (i % 3 == 0 ? 40 : 200);
        assertEquals(40, Feuille.seuilOtsu(im));
    }

    @Test
    public void motsEtMontants() {
        // Words are counted between runs of spaces; null and blank text count 0.
        assertEquals(2, Ocr.mots(" a  b "));
        assertEquals(0, Ocr.mots(null));
        assertEquals(0, Ocr.mots("   "));
        // In these cases, only figures with two decimals count as amounts, with comma or dot:
        // "1.234" and "1,5" do not.
        assertEquals(2, Ocr.montants("12,50 et 3.99 €"));
        assertEquals(0, Ocr.montants("1.234 et 1,5"));
        assertEquals(0, Ocr.montants(null));
    }
}

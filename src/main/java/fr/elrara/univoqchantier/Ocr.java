package fr.elrara.univoqchantier;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * OCR sur le téléphone — moteur Tesseract (fra) via tess-two.
 *   - données OCR empaquetées dans les assets (tessdata/fra.traineddata)
 *     → 100 % hors-ligne.
 *   - tess-two = un moteur NATIF (.so) : si la librairie native ne peut pas
 *     se charger sur un appareil donné, l'init lève une Throwable — on la
 *     CAPTURE et on renvoie « indisponible » proprement (jamais de crash).
 */
public class Ocr {

    public static final String LANGUE = "fra";
    private final Context ctx;

    public Ocr(Context ctx) { this.ctx = ctx.getApplicationContext(); }

    private static TessBaseAPI moteur;
    private static boolean initialise = false;

    /** État du moteur sans rien lancer : aucune lecture, on vérifie juste. */
    public static String etat(Context ctx) {
        try {
            File dossier = new File(ctx.getFilesDir(), DOSSIER);
            File modele = new File(dossier, FICHIER_MODELE);
            // The 100 000-byte floor is the same one preparer uses, so a truncated model counts as
            // absent, not ready.
            return modele.exists() && modele.length() > 100_000 ? "pret" : "modele-absent";
        } catch (Throwable t) { return "indisponible"; }
    }

    /** Taille du modèle déjà installé, 0 s'il est absent. */
    public static long tailleModele(Context ctx) {
        try {
            File m = new File(new File(ctx.getFilesDir(), DOSSIER), FICHIER_MODELE);
            return m.exists() ? m.length() : 0;
        } catch (Throwable t) { return 0; }
    }

    private static final String DOSSIER = "tessdata";
    private static final String FICHIER_MODELE = "fra.traineddata";

    // Résolution déclarée au moteur pour les images préparées.
    private static final int DPI_CIBLE = 300;
    // Confiance moyenne en dessous de laquelle on retente la lecture.
    private static final int CONFIANCE_MIN = 60;
    // Note (mots + montants) à partir de laquelle une lecture suffit.
    private static final int NOTE_SUFFISANTE = 15;

    /**
     * This state is static, so it is shared by every Ocr instance and overwritten by each call.
     * Only failure paths assign it, so after a successful read it still holds the last failure
     * message.
     */
    private static String derniereErreur = "";
    /** Dernière erreur OCR lisible (sinon ""). */
    public static String derniereErreur() { return derniereErreur; }
    /** Angle appliqué par la détection de feuille à la dernière lecture. */
    private static float dernierAngle;
    public static float dernierAngle() { return dernierAngle; }
    /** Confiance moyenne (0-100) de la dernière lecture retenue. */
    private static int derniereConfiance;
    public static int derniereConfiance() { return derniereConfiance; }
    /** La dernière lecture a-t-elle trouvé une vraie feuille de papier ? */
    private static boolean derniereFeuille;
    public static boolean feuilleRecadree() { return derniereFeuille; }

    /** Copie les données OCR depuis les assets vers le stockage interne (1re fois
     *  seulement). Tolérant : renvoie false si l'asset est absent. */
    public static synchronized boolean preparer(Context ctx) {
        try {
            File dossier = new File(ctx.getFilesDir(), DOSSIER);
            if (!dossier.exists() && !dossier.mkdirs()) return false;
            File cible = new File(dossier, FICHIER_MODELE);
            // The copy is skipped only when an existing file passes the same 100 000-byte floor. A
            // smaller leftover is copied over again.
            if (cible.exists() && cible.length() > 100_000) return true; // déjà copié
            InputStream in = ctx.getAssets().open(DOSSIER + "/" + FICHIER_MODELE);
            // The copy goes to a ".part" file and is renamed only once complete. An interrupted
            // copy therefore never sits under the model name where etat or the engine would pick
            // it up.
            File tmp = new File(dossier, FICHIER_MODELE + ".part");
            OutputStream out = null;
            try {
                out = new FileOutputStream(tmp);
                Sauvegarde.copier(in, out);
                out.flush();
            } finally { in.close(); if (out != null) out.close(); }
            // A failed rename still counts as success when the model file is present.
            if (!tmp.renameTo(cible) && !cible.exists()) return false;
            return true;
        } catch (Throwable t) { derniereErreur = "Modèle de lecture absent : " + t.getMessage(); return false; }
    }

    /** Initialise le moteur une fois (réutilisé entre les lectures).
     *  Capture TOUTE erreur (native) → false. */
    private synchronized boolean ouvrir() {
        // fermer() clears both fields, so the next call after it builds a new engine.
        if (initialise && moteur != null) return true;
        // init reads the traineddata file from disk, not from assets, so the copy must happen
        // first.
        if (!preparer(ctx)) return false;
        try {
            TessBaseAPI t = new TessBaseAPI();
            // Le moteur attend le DOSSIER PARENT de "tessdata"
            boolean ok = t.init(ctx.getFilesDir().getAbsolutePath(), LANGUE);
            if (!ok) { t.recycle(); derniereErreur = "Le moteur de lecture n'a pas pu démarrer"; return false; }
            // Les colonnes s'alignent sur des espaces multiples : on les garde.
            t.setVariable("preserve_interword_spaces", "1");
            // This tells the engine the prepared image is at DPI_CIBLE (300) instead of letting it
            // estimate the resolution.
            t.setVariable("user_defined_dpi", String.valueOf(DPI_CIBLE));
            // This is only the starting mode. lireAvec sets the mode again on every read.
            t.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SINGLE_BLOCK);
            moteur = t; initialise = true;
            return true;
        } catch (Throwable t) {
            derniereErreur = "Moteur de lecture indisponible : " + t.getMessage();
            return false; // fallback propre, pas de crash
        }
    }

    /** Bitmap Android → niveaux de gris (luminance pondérée) pour la préparation. */
    private static Feuille.Img depuisBitmap(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        Feuille.Img im = new Feuille.Img(w, h);
        for (int i = 0; i < px.length; i++) {
            int r = (px[i] >> 16) & 0xff, g = (px[i] >> 8) & 0xff, bl = px[i] & 0xff;
            // The weights add up to 256 (77 + 150 + 29), so the shift by 8 divides by 256 and
            // white (255, 255, 255) stays 255. Values above 127 are stored as negative bytes.
            im.g[i] = (byte) ((77 * r + 150 * g + 29 * bl) >> 8);
        }
        return im;
    }

    /** Niveaux de gris → bitmap ARGB pour le moteur OCR. */
    private static Bitmap versBitmap(Feuille.Img im) {
        int n = im.l * im.h;
        int[] px = new int[n];
        for (int i = 0; i < n; i++) {
            // The mask undoes the byte sign, so a gray of 200 stored as -56 reads back as 200.
            int v = im.g[i] & 0xff;
            px[i] = 0xff000000 | (v << 16) | (v << 8) | v;
        }
        Bitmap b = Bitmap.createBitmap(im.l, im.h, Bitmap.Config.ARGB_8888);
        b.setPixels(px, 0, im.l, 0, 0, im.l, im.h);
        return b;
    }

    /** Charge et lit une photo depuis un fichier, avec un échantillonnage
     *  choisi par {@link Feuille}. Renvoie "" en cas d'échec. */
    public String lireFichier(File fichier) {
        // b is declared outside the try so finally can recycle it even when lire throws.
        Bitmap b = null; try {
            if (fichier == null || !fichier.exists() || fichier.length() == 0) return "";
            BitmapFactory.Options dims = new BitmapFactory.Options();
            dims.inJustDecodeBounds = true;
            // With inJustDecodeBounds, only outWidth and outHeight are filled and no pixels are
            // allocated.
            BitmapFactory.decodeFile(fichier.getAbsolutePath(), dims);
            // échantillonnage choisi d'après les dimensions ; repli à la
            // moitié seulement si l'appareil refuse la pleine finesse
            int ech = Feuille.echantillonnage(dims.outWidth, dims.outHeight);
            b = decoder(fichier, ech);
            if (b == null && ech == 1) b = decoder(fichier, 2);
            if (b == null) { derniereErreur = "Photo illisible"; return ""; }
            return lire(b);
        } catch (OutOfMemoryError e) {
            derniereErreur = "Photo trop grande pour ce telephone"; return "";
        } catch (Throwable t) {
            derniereErreur = "Lecture impossible : " + t.getMessage(); return "";
        } finally { if (b != null) b.recycle(); }
    }

    /**
     * This returns null on OutOfMemoryError instead of throwing, which lets lireFichier retry at
     * half scale.
     */
    private static Bitmap decoder(File fichier, int ech) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = Math.max(1, ech);
            o.inPreferredConfig = Bitmap.Config.RGB_565; // la profondeur 8888
            // double la mémoire sans rien apporter à l'OCR
            return BitmapFactory.decodeFile(fichier.getAbsolutePath(), o);
        } catch (OutOfMemoryError e) { return null; }
    }

    /** Nombre de mots d'un texte. */
    public static int mots(String t) {
        if (t == null || t.trim().isEmpty()) return 0;
        // The text is trimmed first, or a leading space would give an empty first element. For
        // example, " a b" would count 3 words instead of 2.
        return t.trim().split("\\s+").length;
    }

    /** Lit le texte d'une photo (bitmap). Renvoie "" si OCR indisponible/échec
     *  — jamais d'exception. Le bitmap peut être recyclé par l'appelant.
     *
     *  Le moteur reçoit d'abord la feuille préparée (Feuille.preparer). Si la
     *  confiance reste sous le seuil, on retente (feuille agrandie, puis autre
     *  mode de segmentation) et on garde la meilleure lecture. */
    public String lire(Bitmap b) {
        if (!ouvrir()) return "";
        try {
            Feuille.Img source = depuisBitmap(b);
            Feuille.Etat etat = new Feuille.Etat();
            // preparer fills etat. Its sheet flag and angle are published before any reading, so
            // they describe this call even if the read fails later.
            Feuille.Img prep = Feuille.preparer(source, Feuille.Reglages.production(), etat);
            derniereFeuille = etat.feuille;
            dernierAngle = etat.angle;
            String texte = lireAvec(prep, TessBaseAPI.PageSegMode.PSM_SINGLE_BLOCK);
            // This must come straight after lireAvec, because confiance() reads the engine's most
            // recent result.
            int confiance = confiance();
            if (confiance < CONFIANCE_MIN) {
                // On retente quand le moteur lui-même doute.
                if (etat.feuille) {
                    // la même feuille rendue plus grande
                    Feuille.Reglages agrand = Feuille.Reglages.production();
                    agrand.agrandir = true;
                    Feuille.Img prepGrand = Feuille.preparer(source, agrand, new Feuille.Etat());
                    // The enlarged image is read only if it really is bigger. The same size would
                    // give the same result.
                    if (Math.max(prepGrand.l, prepGrand.h) > Math.max(prep.l, prep.h)) {
                        String tg = lireAvec(prepGrand, TessBaseAPI.PageSegMode.PSM_SINGLE_BLOCK);
                        int cg = confiance();
                        // The enlarged read is kept only on strictly higher confidence. A tie
                        // keeps the first read.
                        if (cg > confiance) { prep = prepGrand; texte = tg; confiance = cg; }
                    }
                }
                // This is recorded before the single-column retry. That retry is chosen by note,
                // not by confidence, and does not change this value.
                derniereConfiance = confiance;
                // Example: 10 words and 1 amount give 10 + 4 = 14, which is below 15, so the
                // column mode is tried.
                if (note(texte) < NOTE_SUFFISANTE) { // lecture pauvre : on retente autrement
                    String tc = lireAvec(prep, TessBaseAPI.PageSegMode.PSM_SINGLE_COLUMN);
                    if (note(tc) > note(texte)) texte = tc;
                }
            } else derniereConfiance = confiance;
            return texte;
        } catch (Throwable t) {
            // le moteur natif peut échouer à l'usage : on transforme
            // en message lisible, jamais de crash
            derniereErreur = "Lecture impossible : " + t.getMessage();
            return "";
        } finally { try { if (moteur != null) moteur.clear(); } catch (Throwable ignore) {} }
    }

    /** Confiance moyenne (0-100) des mots reconnus juste après setImage/
     *  getUTF8Text. 0 si indéterminé. */
    private static int confiance() {
        try {
            int[] c = moteur == null ? null : moteur.wordConfidences();
            if (c == null || c.length == 0) return 0;
            long somme = 0; int n = 0;
            // Negative confidences are skipped. For example, [90, -1, 70] averages to 80.
            for (int v : c) if (v >= 0) { somme += v; n++; }
            return n == 0 ? 0 : (int) Math.round(somme / (double) n);
        } catch (Throwable t) { return 0; }
    }

    private String lireAvec(Feuille.Img im, int psm) {
        Bitmap bmp = null;
        try {
            bmp = versBitmap(im);
            // The mode is set on every call because the shared engine may still be in
            // PSM_SINGLE_COLUMN from a previous retry.
            moteur.setPageSegMode(psm);
            moteur.setImage(bmp);
            String out = moteur.getUTF8Text();
            return out == null ? "" : out;
        } catch (Throwable t) {
            derniereErreur = "Lecture impossible : " + t.getMessage();
            return "";
        } finally { if (bmp != null) bmp.recycle(); }
    }

    /** Note d'une lecture : mots, plus 4 points par montant trouvé. */
    private static int note(String t) {
        if (t == null || t.isEmpty()) return 0;
        return mots(t) + montants(t) * 4;
    }

    /** Nombre de montants (chiffres suivis de deux décimales) dans un texte. */
    public static int montants(String t) {
        if (t == null) return 0;
        int n = 0;
        // "12,50" and "3.99" count as amounts. "1.234" and "1,5" do not, because exactly two
        // decimals must end the number.
        Matcher m = Pattern.compile("\\d+[.,]\\d{2}(?!\\d)").matcher(t);
        while (m.find()) n++;
        return n;
    }

    /** État et langue(s) du moteur, pour affichage. */
    public String version() {
        try {
            String langues = moteur == null ? null : moteur.getInitLanguagesAsString();
            String l = langues == null || langues.isEmpty() ? LANGUE : langues;
            // "pret" reflects only the initialise flag. Before the first read this shows "au
            // repos" with LANGUE.
            return (initialise ? "pret" : "au repos") + " \u00b7 " + l;
        } catch (Throwable t) { return "indisponible"; }
    }

    /** Libère le moteur natif. */
    public static synchronized void fermer() {
        try { if (moteur != null) moteur.recycle(); } catch (Throwable ignore) {}
        // With the fields reset, ouvrir() builds a fresh engine on the next read.
        moteur = null;
        initialise = false;
    }
}

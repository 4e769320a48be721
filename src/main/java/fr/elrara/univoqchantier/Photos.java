package fr.elrara.univoqchantier;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Pipeline photo compact :
 * appareil photo → redressement → compression JPEG → miniature
 * → chemin relatif stocké (photos/nom.jpg).
 * Tolérant par construction : fichier absent ou illisible → objet d'erreur,
 * jamais d'exception non attrapée.
 */
public class Photos {

    /**
     * Each value caps the longest side, in pixels.
     */
    private static final int COTE_MAX = 1600;      // photo standard
    private static final int COTE_FACTURE = 3000;  // facture
    private static final int COTE_LECTURE = 1100;  // image de lecture (scan)
    private static final int COTE_MINIATURE = 760; // affichage
    public static final int DEMANDE_APPAREIL = 4101;
    public static final int DEMANDE_GALERIE = 4102;

    private final Context ctx;
    public Photos(Context ctx) { this.ctx = ctx.getApplicationContext(); }

    /** Dossier privé des photos. */
    public File dossier() {
        File d = new File(ctx.getFilesDir(), "photos");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** Nouveau fichier cible pour la capture appareil. */
    public File nouveauFichier(String prefixe) {
        // In traiter and importer the prefix is the genre, giving names like
        // "facture-<millis>.jpg".
        return new File(dossier(), prefixe + "-" + System.currentTimeMillis() + ".jpg");
    }

    /** Intent appareil photo → fichier ciblé (FileProvider). */
    public Intent intentionAppareil(File fichier) {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        android.net.Uri uri = Fournisseur.adresse(ctx, fichier);
        // The camera app writes the capture to this URI, so it is granted both write and read
        // access.
        i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // clip data pour les systèmes qui exigent l'URI dans le flux d'intent
        i.setClipData(android.content.ClipData.newRawUri("photo", uri));
        return i;
    }

    /** Intent galerie/fichiers (ACTION_OPEN_DOCUMENT, image/*). */
    public Intent intentionGalerie() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        return i;
    }

    /**
     * Traite un fichier source → compresse (+ orientation EXIF) → miniature.
     * Renvoie {ok, fichier, octets, largeur, hauteur, min:dataURL, ...} ou {ok:false, raison}.
     */
    public JSONObject traiter(File source, String genre) {
        JSONObject res = new JSONObject();
        try {
            if (source == null || !source.exists() || source.length() == 0) {
                res.put("ok", false); res.put("raison", "Aucune photo reçue"); return res;
            }
            // Facture : plus large que la photo standard pour garder les
            // chiffres lisibles.
            int maxCote = "facture".equals(genre) ? COTE_FACTURE : COTE_MAX;
            Bitmap bmp = decoder(source.getAbsolutePath(), maxCote);
            if (bmp == null) { res.put("ok", false); res.put("raison", "Photo illisible"); return res; }
            // orienter and dateDe read EXIF from the source file. They must run before that file
            // is deleted or overwritten by ecrireJpeg.
            bmp = orienter(bmp, source.getAbsolutePath());
            String horodatage = dateDe(source);
            // Renommage propre (si venu du flux tmp)
            File cible = source;
            // Files named "tmp-" get a fresh name and are deleted. The bitmap is already decoded,
            // so deleting loses nothing. Any other file is overwritten in place with the
            // compressed JPEG.
            if (source.getName().startsWith("tmp-")) {
                cible = nouveauFichier(genre);
                source.delete();
            }
            ecrireJpeg(bmp, cible, 84);
            JSONObject mini = miniature(bmp);
            res.put("ok", true);
            // chemin relatif au dossier privé de l'appli
            res.put("fichier", "photos/" + cible.getName());
            // This size is taken after the rewrite, so it is the compressed size.
            res.put("octets", cible.length());
            res.put("largeur", bmp.getWidth());
            res.put("hauteur", bmp.getHeight());
            res.put("min", mini.optString("data", ""));
            if ("scan".equals(genre)) {
                // image intermédiaire destinée à la lecture
                res.put("lecture", miniature(bmp, COTE_LECTURE).optString("data", ""));
            }
            if (horodatage != null) res.put("datePhoto", horodatage);
            res.put("taille", Pdf.taille(cible));
            bmp.recycle();
        } catch (Exception e) {
            try { res.put("ok", false); res.put("raison", String.valueOf(e.getMessage())); } catch (Exception ig) {}
        }
        return res;
    }

    /** Importe depuis une URI (galerie/fichiers) → fichier privé → traiter(). */
    public JSONObject importer(android.net.Uri uri, String genre) {
        JSONObject res = new JSONObject();
        try {
            // The name has no "tmp-" prefix, so traiter rewrites this copy in place.
            File cible = nouveauFichier(genre);
            java.io.InputStream in = ctx.getContentResolver().openInputStream(uri);
            if (in == null) { res.put("ok", false); res.put("raison", "Fichier inaccessible"); return res; }
            OutputStream out = null;
            try {
                out = new FileOutputStream(cible);
                Sauvegarde.copier(in, out);
                out.flush();
            } finally { in.close(); if (out != null) out.close(); }
            return traiter(cible, genre);
        } catch (Exception e) {
            try { res.put("ok", false); res.put("raison", String.valueOf(e.getMessage())); } catch (Exception ig) {}
            return res;
        }
    }

    /** Date de PRISE de vue (EXIF DateTimeOriginal, sinon DateTime) au format
     *  AAAA-MM-JJ, ou null. À lire avant la réécriture JPEG, qui ne garde pas
     *  l'EXIF. */
    public static String dateDe(File fichier) {
        try {
            if (fichier == null || !fichier.exists()) return null;
            ExifInterface ex = new ExifInterface(fichier.getAbsolutePath());
            String s = ex.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            // It falls back to DateTime when the original date is missing or shorter than the date
            // part.
            if (s == null || s.length() < 10)
                s = ex.getAttribute(ExifInterface.TAG_DATETIME);
            if (s == null || s.length() < 10) return null;
            // EXIF : « AAAA:MM:JJ hh:mm:ss » → « AAAA-MM-JJ »
            String[] p = s.substring(0, 10).split(":");
            if (p.length < 3) return null;
            int mo = Integer.parseInt(p[1].trim());
            int d = Integer.parseInt(p[2].trim());
            // A zero or out-of-range month or day returns null. The day is not checked against the
            // month's length, and the year passes through as text. Month 7 and day 4 become "07"
            // and "04".
            if (mo < 1 || mo > 12 || d < 1 || d > 31) return null;
            return p[0].trim() + "-" + (mo < 10 ? "0" : "") + mo + "-" + (d < 10 ? "0" : "") + d;
        } catch (Throwable t) { return null; }
    }

    // ---------- décodage avec plafond de taille ----------
    private static Bitmap decoder(String chemin, int maxCote) {
        // 1) dimensions seules, pour choisir l'échantillonnage
        BitmapFactory.Options bornes = new BitmapFactory.Options();
        bornes.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(chemin, bornes);
        int facteur = 1;
        // The factor doubles only while both halved sides stay at or above maxCote. With 8000x6000
        // and a cap of 1600, the factor stops at 2, giving 4000x3000.
        while (bornes.outWidth / (facteur * 2) >= maxCote
                && bornes.outHeight / (facteur * 2) >= maxCote) facteur *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = facteur;
        Bitmap bmp = BitmapFactory.decodeFile(chemin, opts);
        if (bmp == null) return null;
        // 2) affinage exact vers le plafond
        int cote = Math.max(bmp.getWidth(), bmp.getHeight());
        // This scales exactly to the cap. Continuing the example, 4000x3000 with f = 0.4 becomes
        // 1600x1200.
        if (cote > maxCote) {
            float f = maxCote / (float) cote;
            Bitmap reduit = Bitmap.createScaledBitmap(bmp,
                    Math.max(1, (int) (bmp.getWidth() * f)),
                    Math.max(1, (int) (bmp.getHeight() * f)), true);
            // createScaledBitmap can return the same bitmap, so the old one is recycled only when
            // a new one was made.
            if (reduit != bmp) bmp.recycle();
            bmp = reduit;
        }
        return bmp;
    }

    private static Bitmap orienter(Bitmap bmp, String chemin) {
        try {
            ExifInterface exif = new ExifInterface(chemin);
            int orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix m = new Matrix();
            // Only the three plain rotations are applied. Mirrored or unknown orientations return
            // the bitmap unchanged.
            if (orient == ExifInterface.ORIENTATION_ROTATE_90) m.postRotate(90);
            else if (orient == ExifInterface.ORIENTATION_ROTATE_180) m.postRotate(180);
            else if (orient == ExifInterface.ORIENTATION_ROTATE_270) m.postRotate(270);
            else return bmp;
            Bitmap pivote = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            if (pivote != bmp) bmp.recycle();
            return pivote;
        } catch (Exception e) { return bmp; }
    }

    private static void ecrireJpeg(Bitmap bmp, File cible, int qualite) throws Exception {
        FileOutputStream out = new FileOutputStream(cible);
        bmp.compress(Bitmap.CompressFormat.JPEG, qualite, out);
        out.flush(); out.close();
    }

    /** dataURL de la miniature (affichage uniquement, jamais persistée). */
    public static JSONObject miniature(Bitmap bmp) { return miniature(bmp, COTE_MINIATURE); }

    /** dataURL JPEG d'un bmp réduit au côté demandé, qualité fixe 62. */
    public static JSONObject miniature(Bitmap bmp, int cote) {
        JSONObject res = new JSONObject();
        try {
            // f is capped at 1 so the image is never enlarged. For example, 1600x1200 at 760 gives
            // f = 0.475, so 760x570.
            float f = Math.min(1f, cote / (float) Math.max(bmp.getWidth(), bmp.getHeight()));
            Bitmap petit = f < 1f ? Bitmap.createScaledBitmap(bmp,
                    Math.max(1, (int) (bmp.getWidth() * f)),
                    Math.max(1, (int) (bmp.getHeight() * f)), true) : bmp;
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            petit.compress(Bitmap.CompressFormat.JPEG, 62, buf);
            String b64 = android.util.Base64.encodeToString(buf.toByteArray(), android.util.Base64.NO_WRAP);
            res.put("data", "data:image/jpeg;base64," + b64);
            res.put("octets", buf.size());
            res.put("ok", true);
        } catch (Exception e) {
            // On failure there is no "data" key, so callers using optString("data", "") get "".
            try { res.put("ok", false); } catch (Exception ig) {}
        }
        return res;
    }
}

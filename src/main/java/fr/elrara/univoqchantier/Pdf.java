/*
 * Builds an A4 PDF from a JSON description and saves it in the app's private "documents" folder;
 * static helpers then copy it to public Documents storage, format its size and read it as base64.
 * composer copies the top-level JSON fields into instance fields, opens the first page, draws the
 * header, then hands each entry of "blocs" to bloc. bloc draws by type and advances the shared
 * vertical cursor positionY. Page breaks go through sautSi to nouvellePage, which finishes the
 * previous page with its footer, starts the next one, draws the watermark first and puts the
 * cursor back at the top margin. One shared Paint carries font, size and colour between helpers,
 * so each block sets what it needs before measuring or drawing.
 */
package fr.elrara.univoqchantier;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rendu des documents en PDF pur — sans aucune dépendance externe.
 *
 * Chaque document est décrit en JSON ; cette classe en compose la mise en page
 * avec android.graphics.pdf.PdfDocument, en utilisant les polices natives d'Android.
 */
public class Pdf {

    /**
     * Application context, used to find getFilesDir both for the output file and for relative
     * photo paths.
     */
    private final Context contexte;
    /**
     * Single brush shared by every drawing and measuring helper; lignes and tronquer measure with
     * whatever font is set on it at that moment.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * PDF being built; set by composer and cleared once the file is written.
     */
    private PdfDocument document;
    /**
     * Page currently open, or null between fermerPage and the next nouvellePage; fermerPage uses
     * the null to skip a second close.
     */
    private PdfDocument.Page page;
    /**
     * Canvas of the open page; every drawing call goes to it.
     */
    private Canvas canvas;
    /**
     * Incremented before each page is created, so the first page is 1; the footer prints it.
     */
    private int numeroPage;
    /**
     * Top of the next free line, in points from the top edge of the page; blocks read it, draw
     * below it and push it down.
     */
    private float positionY;

    /** Dimensions A4 en points (72 par pouce). */
    public static final float L = 595f;
    /**
     * With M = 42 the usable text width L - 2 * M is 511 points, used as the wrap width by most
     * blocks.
     */
    public static final float H = 842f;
    /**
     * Also serves as the bottom safety gap in sautSi.
     */
    private static final float M = 42f;         // marge extérieure
    /**
     * Footer space at the bottom: the footer rule is at H - PIED - 6 = 802 and its two text lines
     * at 814 and 823.
     */
    private static final float PIED = 34f;      // réserve du pied de page

    /**
     * Body text colour; GRIS is for secondary text, VERT for section headings, TRAIT for rules and
     * frames, FOND for shaded backgrounds.
     */
    private static final int NOIR = Color.rgb(24, 26, 25);
    private static final int GRIS = Color.rgb(110, 116, 112);
    private static final int VERT = Color.rgb(31, 138, 91);
    private static final int TRAIT = Color.rgb(214, 219, 215);
    private static final int FOND = Color.rgb(243, 246, 243);
    /** Couleur de la marque en filigrane — très pâle. */
    private static final int FILIGRANE = Color.rgb(232, 236, 232);

    /**
     * Document fields set by composer and read by the header, footer and watermark on every page.
     */
    private JSONObject entreprise;
    private JSONObject chantier;
    private String titre;
    private String sousTitre;
    private String identifiant;
    private String date;
    private String pied;
    private List<String> filigrane;

    public Pdf(Context contexte) {
        this.contexte = contexte.getApplicationContext();
    }

    /**
     * Compose le PDF à partir du JSON du moteur et l'enregistre dans le dossier
     * documents de l'application. Retourne le fichier produit.
     */
    public File composer(String jsonDocument, String nomFichier) throws Exception {
        // Malformed JSON throws here, before any page exists or any file is written.
        JSONObject doc = new JSONObject(jsonDocument);
        entreprise = doc.optJSONObject("entreprise");
        chantier = doc.optJSONObject("chantier");
        // Missing keys fall back to defaults; an empty string turns off the matching header or
        // footer element.
        titre = doc.optString("titre", "Document");
        sousTitre = doc.optString("sousTitre", "");
        identifiant = doc.optString("identifiant", "");
        date = doc.optString("date", "");
        pied = doc.optString("pied", "");

        // Empty words are dropped, so filigraner can treat the list size as the word count and an
        // empty list as no watermark.
        filigrane = new ArrayList<>();
        JSONArray fil = doc.optJSONArray("filigrane");
        if (fil != null) {
            for (int i = 0; i < fil.length(); i++) {
                String mot = fil.optString(i, "");
                if (!mot.isEmpty()) filigrane.add(mot);
            }
        }

        // The document must exist before nouvellePage calls startPage, and the header needs the
        // canvas and the cursor at M that nouvellePage sets.
        document = new PdfDocument();
        nouvellePage();
        enTete();

        // Entries that are not objects reach bloc as null and are skipped there.
        JSONArray blocs = doc.optJSONArray("blocs");
        if (blocs != null) {
            for (int i = 0; i < blocs.length(); i++) {
                bloc(blocs.optJSONObject(i));
            }
        }

        // Nouvelle page si la place restante est trop juste pour les signatures.
        if (positionY > H - PIED - 112) nouvellePage();
        // The threshold is 842 - 34 - 112 = 696: once the cursor is below it, a new page is
        // started before this call.
        signaturesParDefaut();

        // Draws the footer on the last page and finishes it; writeTo fails while a page is still
        // open.
        fermerPage();

        // The output stays inside the app's private files area.
        File dossier = new File(contexte.getFilesDir(), "documents");
        if (!dossier.exists()) dossier.mkdirs();
        File fichier = new File(dossier, nomFichier);
        // Canonical paths resolve ".." segments, so a name such as "../x.pdf" lands outside
        // "documents/" and is rejected before anything is written.
        String base = dossier.getCanonicalPath() + File.separator;
        if (!fichier.getCanonicalPath().startsWith(base)) {
            throw new IllegalArgumentException("Nom de fichier invalide : " + nomFichier);
        }

        // Once writing is done the document is closed and the field cleared.
        FileOutputStream flux = new FileOutputStream(fichier);
        document.writeTo(flux);
        flux.flush();
        flux.close();
        document.close();
        document = null;
        return fichier;
    }

    // ===== Mise en page =====

    private void nouvellePage() {
        // Le bloc en cours reprend sur la nouvelle page avec son propre pinceau,
        // pas celui du pied de page ni du filigrane.
        Paint pinceau = new Paint(paint);
        // Finishing the previous page draws its footer with the shared brush; the snapshot above
        // is taken first, so the footer's settings are not carried into the new page.
        if (page != null) fermerPage();
        numeroPage++;
        // Page size is the A4 size in whole points, 595 by 842.
        PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder((int) L, (int) H, numeroPage).create();
        page = document.startPage(info);
        canvas = page.getCanvas();
        // Le filigrane est tracé à chaque page, AVANT le contenu : il reste
        // faiblement visible derrière le texte.
        filigraner();
        // Restores the brush the interrupted block was using, after the watermark changed font,
        // size and colour.
        paint.set(pinceau);
        // Each page starts its content at the top margin; the header is drawn only once, on the
        // first page.
        positionY = M;
    }

    /**
     * Returning when no page is open makes a second call harmless.
     */
    private void fermerPage() {
        if (page == null) return;
        // The footer must be drawn before finishPage, since the page canvas can no longer be drawn
        // on after it.
        piedDePage();
        document.finishPage(page);
        page = null;
    }

    /**
     * Répand la marque en grand texte très pâle sur la page, en diagonale :
     * les mots au centre, puis le premier mot répété en plus petit sur la page.
     */
    private void filigraner() {
        // No words means no watermark; filigrane.get(0) below relies on at least one word being
        // present.
        if (filigrane.isEmpty()) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(FILIGRANE);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        // A single word is drawn larger (58) than several words (46).
        float grand = filigrane.size() > 1 ? 46f : 58f;
        paint.setTextSize(grand);

        canvas.save();
        // Rotates -28 degrees around the page centre (297.5, 421); save and restore keep the
        // rotation off later drawing.
        canvas.rotate(-28f, L / 2f, H / 2f);
        float interligne = grand + 12f;
        // Centres the stack of words vertically; for two words at 46 the line step is 58 and y =
        // 421 + 22 - 58 + 46 = 431, so the words sit at 431 and 489.
        float y = H / 2f + 22f - (filigrane.size() * interligne) / 2f + grand;
        for (int i = 0; i < filigrane.size(); i++) {
            String mot = filigrane.get(i);
            float largeur = paint.measureText(mot);
            // Each word is centred horizontally on the page middle.
            canvas.drawText(mot, L / 2f - largeur / 2f, y + i * interligne, paint);
        }
        canvas.restore();

        // Répétition plus petite sur la page
        canvas.save();
        canvas.rotate(-28f, L / 2f, H / 2f);
        paint.setTextSize(24f);
        // Six rows in two columns, 140 points apart: the left column starts at x = -48 (partly
        // past the edge, clipped) and the right one at 357.5, both in the same rotated frame.
        for (int i = 0; i < 6; i++) {
            String mot = filigrane.get(0);
            canvas.drawText(mot, -48f, 60f + i * 140, paint);
            canvas.drawText(mot, L / 2f + 60f, 130f + i * 140, paint);
        }
        canvas.restore();
    }

    private void enTete() {
        // Without an "entreprise" object nothing of the header is drawn, including title,
        // identifier, date and subtitle, and the cursor stays at M.
        if (entreprise == null) return;
        // Bloc entreprise à gauche
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(NOIR);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        paint.setTextSize(17f);
        String nom = entreprise.optString("nom", "—");
        // Baselines are offsets from positionY, which is the top of the header zone.
        canvas.drawText(nom, M, positionY + 12, paint);

        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        paint.setTextSize(8.6f);
        paint.setColor(GRIS);
        float y = positionY + 25;
        String civil = entreprise.optString("nomCivil", "");
        if (!civil.isEmpty()) { canvas.drawText(civil, M, y, paint); y += 10.5f; }
        String mention = entreprise.optString("mention", "");
        if (!mention.isEmpty()) { canvas.drawText(mention, M, y, paint); y += 10.5f; }
        String siret = entreprise.optString("siret", "");
        // espace groups the SIRET digits for readability.
        if (!siret.isEmpty()) { canvas.drawText("SIRET " + espace(siret), M, y, paint); y += 10.5f; }
        String adresse = entreprise.optString("adresse", "");
        if (!adresse.isEmpty()) { canvas.drawText(adresse, M, y, paint); y += 10.5f; }
        StringBuilder contact = new StringBuilder();
        // Phone and email share one line, joined by a dot separator only when both are present.
        if (!entreprise.optString("tel", "").isEmpty()) contact.append("Tél. ").append(entreprise.optString("tel"));
        if (!entreprise.optString("mail", "").isEmpty()) {
            if (contact.length() > 0) contact.append("  ·  ");
            contact.append(entreprise.optString("mail"));
        }
        if (contact.length() > 0) { canvas.drawText(contact.toString(), M, y, paint); y += 10.5f; }

        // Bloc document à droite (aligné à droite)
        paint.setColor(NOIR);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        paint.setTextSize(15f);
        float lg = paint.measureText(titre);
        // Right-aligned: the x position is the right margin minus the measured width at the
        // current bold 15-point font.
        canvas.drawText(titre, L - M - lg, positionY + 12, paint);

        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        paint.setTextSize(9.4f);
        paint.setColor(GRIS);
        if (!identifiant.isEmpty()) {
            float l2 = paint.measureText(identifiant);
            canvas.drawText(identifiant, L - M - l2, positionY + 25, paint);
        }
        if (!date.isEmpty()) {
            float l3 = paint.measureText(date);
            canvas.drawText(date, L - M - l3, positionY + 35.5f, paint);
        }

        // The cursor drops below the taller of the two columns, with at least 44 points, plus 6;
        // with four optional lines y = 42 + 25 + 42 = 109 beats 86, giving 115.
        positionY = Math.max(y, positionY + 44) + 6;

        // Filet sous l'en-tête
        paint.setColor(TRAIT);
        // This 1.1 stroke width stays on the shared brush for later rules, and the table rows set
        // it back to 1.1 after their thinner rule.
        paint.setStrokeWidth(1.1f);
        canvas.drawLine(M, positionY, L - M, positionY, paint);
        positionY += 16;

        if (!sousTitre.isEmpty()) {
            paint.setColor(NOIR);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            paint.setTextSize(12.5f);
            // The subtitle wraps to the full text width, 15 points per line.
            for (String ligne : lignes(sousTitre, L - 2 * M)) {
                canvas.drawText(ligne, M, positionY + 10, paint);
                positionY += 15;
            }
            positionY += 6;
        }
    }

    /**
     * Drawn at fixed positions from the page bottom whatever the cursor is, just before each page
     * is finished.
     */
    private void piedDePage() {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(TRAIT);
        canvas.drawLine(M, H - PIED - 6, L - M, H - PIED - 6, paint);
        paint.setColor(GRIS);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        paint.setTextSize(8f);
        // A fixed label stands in when no "pied" text is given; the identifier is appended when
        // present.
        String gauche = pied.isEmpty() ? "Univoq Chantier" : pied;
        if (!identifiant.isEmpty()) gauche += "  ·  " + identifiant;
        canvas.drawText(gauche, M, H - PIED + 6, paint);
        String droite = "page " + numeroPage;
        // Page number right-aligned at the margin.
        canvas.drawText(droite, L - M - paint.measureText(droite), H - PIED + 6, paint);

        // Mentions d'immatriculation de l'entreprise
        String mentions = "";
        if (entreprise != null) {
            mentions = entreprise.optString("nom", "");
            String siret = entreprise.optString("siret", "");
            if (!siret.isEmpty()) mentions += " · SIRET " + espace(siret);
            // Only the exact value "individuelle" adds the sole-trader mention.
            if ("individuelle".equals(entreprise.optString("type", ""))) {
                mentions += " · Entrepreneur individuel (EI)";
            }
            // A missing "verifie" flag counts as false, so the warning is printed.
            if (!entreprise.optBoolean("verifie", false)) {
                mentions += " · SOCIÉTÉ NON VÉRIFIÉE";
            }
        }
        // Printed in a smaller size on a second line, only when something was collected.
        if (!mentions.isEmpty()) {
            paint.setTextSize(7.2f);
            canvas.drawText(mentions, M, H - PIED + 15, paint);
        }
    }

    /**
     * Starts a new page when the next height would cross H - PIED - M = 766; at positionY = 760 a
     * 13-point paragraph line gives 773 and breaks.
     */
    private void sautSi(float hauteur) {
        if (positionY + hauteur > H - PIED - M) nouvellePage();
    }

    // ===== Blocs =====

    private void bloc(JSONObject b) {
        // Blocks with no "t" key are paragraphs; an unknown type matches no branch and draws
        // nothing.
        if (b == null) return;
        String t = b.optString("t", "para");

        if ("titre".equals(t)) {
            // Reserves room for the heading as a whole, then checks again per wrapped line at 17
            // points each.
            sautSi(30);
            positionY += 8;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(NOIR);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            paint.setTextSize(13.5f);
            for (String ligne : lignes(b.optString("texte", ""), L - 2 * M)) {
                sautSi(18);
                canvas.drawText(ligne, M, positionY + 11, paint);
                positionY += 17;
            }
            positionY += 4;
            return;
        }

        // Section heading on one unwrapped line, followed by a full-width rule.
        if ("soustitre".equals(t)) {
            sautSi(26);
            positionY += 6;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(VERT);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            paint.setTextSize(11f);
            canvas.drawText(b.optString("texte", ""), M, positionY + 9, paint);
            positionY += 16;
            paint.setColor(TRAIT);
            canvas.drawLine(M, positionY, L - M, positionY, paint);
            positionY += 10;
            return;
        }

        // Body paragraph, checked for a page break line by line, so a long paragraph can flow
        // across pages.
        if ("para".equals(t)) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(NOIR);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            paint.setTextSize(9.6f);
            for (String ligne : lignes(b.optString("texte", ""), L - 2 * M)) {
                sautSi(13);
                canvas.drawText(ligne, M, positionY + 9, paint);
                positionY += 12.6f;
            }
            positionY += 6;
            return;
        }

        // Key/value rows: the key sits in a 150-point left column and the value wraps in the
        // remaining 361 points.
        if ("cles".equals(t)) {
            JSONArray lignes = b.optJSONArray("lignes");
            if (lignes == null) return;
            for (int i = 0; i < lignes.length(); i++) {
                JSONObject l = lignes.optJSONObject(i);
                if (l == null) continue;
                // La valeur est coupée à la police où elle est tracée.
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                paint.setTextSize(9.8f);
                // Wrapping is measured at 9.8 points, the size the value is drawn at, so the lines
                // fit.
                List<String> valeur = lignes(l.optString("v", ""), L - 2 * M - 150);
                // Row height is at least 14; a three-line value gives 3 * 12.6 = 37.8.
                float hauteur = Math.max(14, valeur.size() * 12.6f);
                // The +2 covers the gap under the rule, so a row and its rule are never split
                // across pages.
                sautSi(hauteur + 2);
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                paint.setTextSize(9.2f);
                paint.setColor(GRIS);
                canvas.drawText(l.optString("k", ""), M, positionY + 9, paint);
                paint.setColor(NOIR);
                paint.setTextSize(9.8f);
                // Value lines advance a local y, so the cursor moves once by the row height
                // whatever the line count.
                float y = positionY;
                for (String ligne : valeur) {
                    canvas.drawText(ligne, M + 150, y + 9, paint);
                    y += 12.6f;
                }
                positionY += hauteur;
                paint.setColor(TRAIT);
                canvas.drawLine(M, positionY, L - M, positionY, paint);
                positionY += 2;
            }
            positionY += 8;
            return;
        }

        // Table block; both "entetes" and "lignes" are required, and the header count sets the
        // number of columns.
        if ("tableau".equals(t)) {
            JSONArray entetes = b.optJSONArray("entetes");
            JSONArray donnees = b.optJSONArray("lignes");
            if (entetes == null || donnees == null) return;
            int colonnes = entetes.length();
            float utile = L - 2 * M;
            float[] largeurs = new float[colonnes];
            JSONArray poids = b.optJSONArray("poids");
            float total = 0;
            for (int i = 0; i < colonnes; i++) {
                // Missing or short "poids" entries count as weight 1.
                float p = (poids != null && i < poids.length()) ? (float) poids.optDouble(i, 1) : 1f;
                largeurs[i] = p;
                total += p;
            }
            // Weights become shares of the 511-point width; weights [2, 1, 1] give 255.5, 127.75
            // and 127.75.
            for (int i = 0; i < colonnes; i++) largeurs[i] = utile * largeurs[i] / total;

            // En-tête du tableau
            sautSi(24);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(FOND);
            canvas.drawRect(M, positionY, L - M, positionY + 19, paint);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            paint.setTextSize(8.6f);
            paint.setColor(NOIR);
            float x = M;
            for (int i = 0; i < colonnes; i++) {
                String titreCol = entetes.optString(i, "");
                // Headers are cut with an ellipsis to the column width minus 10, leaving 5 points
                // of padding each side.
                canvas.drawText(tronquer(titreCol, paint, largeurs[i] - 10), x + 5, positionY + 13, paint);
                x += largeurs[i];
            }
            positionY += 19;

            // Set before the cells are wrapped so the measurement uses the font they are drawn in.
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            paint.setTextSize(9f);
            for (int i = 0; i < donnees.length(); i++) {
                JSONArray ligne = donnees.optJSONArray(i);
                if (ligne == null) continue;
                List<List<String>> cellules = new ArrayList<>();
                // Starts at 1 so an all-empty row still takes one line.
                int nb = 1;
                for (int c = 0; c < colonnes; c++) {
                    List<String> l = lignes(ligne.optString(c, ""), largeurs[c] - 10);
                    cellules.add(l);
                    nb = Math.max(nb, l.size());
                }
                // Row height follows the tallest cell; three lines give 3 * 11.8 + 7 = 42.4.
                float hauteur = nb * 11.8f + 7;
                // A whole row moves to the next page together; cells are never split.
                sautSi(hauteur);
                // Colour is reset each row because the row rule below switches it to TRAIT.
                paint.setColor(NOIR);
                paint.setTextSize(9f);
                float xc = M;
                for (int c = 0; c < colonnes; c++) {
                    float y = positionY + 12;
                    for (String l : cellules.get(c)) {
                        canvas.drawText(l, xc + 5, y, paint);
                        y += 11.8f;
                    }
                    xc += largeurs[c];
                }
                positionY += hauteur;
                paint.setColor(TRAIT);
                // Thin row rule, then the 1.1 width used by other rules is put back.
                paint.setStrokeWidth(0.7f);
                canvas.drawLine(M, positionY, L - M, positionY, paint);
                paint.setStrokeWidth(1.1f);
            }
            positionY += 12;
            return;
        }

        // Image block; the photo comes from a file path or an embedded data URL, with a
        // placeholder when neither loads.
        if ("image".equals(t)) {
            Bitmap image = chargerBitmap(b);
            float largeurCible = (float) b.optDouble("largeur", L - 2 * M);
            float hauteurCible = (float) b.optDouble("hauteur", 190);
            if (image != null) {
                // Fits the target width first, then caps the height keeping proportions; a
                // 2000x1500 image in 511x190 becomes 253.3 by 190.
                float ratio = (float) image.getWidth() / image.getHeight();
                float largeur = largeurCible;
                float hauteur = largeur / ratio;
                if (hauteur > hauteurCible) {
                    hauteur = hauteurCible;
                    largeur = hauteur * ratio;
                }
                // The extra 24 points keep room for the caption under the image.
                sautSi(hauteur + 24);
                // Cadre fin autour de l'image
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(TRAIT);
                paint.setStrokeWidth(0.8f);
                canvas.drawRect(M - 1.5f, positionY - 1.5f, M + largeur + 1.5f, positionY + hauteur + 1.5f, paint);
                paint.setStyle(Paint.Style.FILL);
                // Réduction avant rendu pour limiter la taille du PDF
                Bitmap rendu = redimensionner(image, (int) largeur * 2, (int) hauteur * 2);
                canvas.drawBitmap(rendu, null, new RectF(M, positionY, M + largeur, positionY + hauteur), paint);
                positionY += hauteur + 4;
                // The decoded source is released once drawn.
                image.recycle();
            } else {
                // Espace réservé si la photo n'est pas joignable (ex. démo)
                sautSi(46);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(TRAIT);
                canvas.drawRect(M, positionY, M + 150, positionY + 42, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(GRIS);
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC));
                paint.setTextSize(8f);
                canvas.drawText("photo non disponible (image de démonstration)", M + 6, positionY + 23, paint);
                positionY += 42;
            }
            // The caption wraps to the full width, 10.4 points per line.
            String legende = b.optString("legende", "");
            if (!legende.isEmpty()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(GRIS);
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC));
                paint.setTextSize(8f);
                for (String l : lignes(legende, L - 2 * M)) {
                    canvas.drawText(l, M, positionY + 8, paint);
                    positionY += 10.4f;
                }
            }
            positionY += 8;
            return;
        }

        if ("espace".equals(t)) {
            // Blank vertical gap, 10 points unless "hauteur" is given.
            positionY += (float) b.optDouble("hauteur", 10);
            return;
        }

        // Shaded box; the text wraps 20 points narrower to leave 10 points of padding on each
        // side.
        if ("encadre".equals(t)) {
            String texte = b.optString("texte", "");
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            paint.setTextSize(9.2f);
            List<String> l = lignes(texte, L - 2 * M - 20);
            // Box height is 16 plus 12.4 per line; three lines give 53.2.
            float hauteur = 16 + l.size() * 12.4f;
            sautSi(hauteur + 8);
            paint.setStyle(Paint.Style.FILL);
            // "alerte" switches the shaded background and text colour to the warm alert pair.
            paint.setColor(b.optBoolean("alerte", false) ? Color.rgb(253, 243, 233) : FOND);
            canvas.drawRect(M, positionY, L - M, positionY + hauteur, paint);
            paint.setColor(b.optBoolean("alerte", false) ? Color.rgb(150, 82, 20) : NOIR);
            float y = positionY + 14;
            for (String ligne : l) {
                canvas.drawText(ligne, M + 10, y, paint);
                y += 12.4f;
            }
            positionY += hauteur + 10;
            return;
        }

        // Up to two signature boxes side by side; entries past the second are ignored.
        if ("signatures".equals(t)) {
            JSONArray cases = b.optJSONArray("cases");
            if (cases == null) return;
            sautSi(88);
            positionY += 6;
            float utile = L - 2 * M;
            // Each box is (511 - 16) / 2 = 247.5 wide, so they start at x = 42 and x = 305.5.
            float largeur = (utile - 16) / 2f;
            for (int i = 0; i < cases.length() && i < 2; i++) {
                JSONObject c = cases.optJSONObject(i);
                if (c == null) continue;
                float x = M + i * (largeur + 16);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(GRIS);
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                paint.setTextSize(8.6f);
                canvas.drawText(c.optString("titre", ""), x, positionY + 9, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(TRAIT);
                paint.setStrokeWidth(0.9f);
                // Empty 44-point frame for the signature, under the title and above the name.
                canvas.drawRect(x, positionY + 16, x + largeur, positionY + 16 + 44, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(GRIS);
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                paint.setTextSize(8.4f);
                canvas.drawText(c.optString("nom", ""), x, positionY + 72, paint);
            }
            // The block always takes 88 points, even when some entries are null.
            positionY += 88;
        }
    }

    /**
     * Draws nothing; the page-break check composer makes before calling it still runs.
     */
    private void signaturesParDefaut() {
        // Aucune case de signature n'est ajoutée par défaut.
    }

    // ===== Outils de texte =====

    private List<String> lignes(String texte, float largeurMax) {
        // Wraps text to the width using the shared brush, so callers set the font first; the
        // result always has at least one entry.
        List<String> liste = new ArrayList<>();
        // Empty or null text yields a single empty line, so the block still advances by one line.
        if (texte == null || texte.isEmpty()) { liste.add(""); return liste; }
        // Each newline starts a new line; an empty paragraph becomes an empty line.
        for (String paragraphe : texte.split("\n")) {
            String[] mots = paragraphe.split(" ");
            StringBuilder ligne = new StringBuilder();
            for (String mot : mots) {
                String essai = ligne.length() == 0 ? mot : ligne + " " + mot;
                // A word is placed alone on a line when it does not fit, even if it is wider than
                // the limit, rather than being split.
                if (paint.measureText(essai) <= largeurMax || ligne.length() == 0) {
                    ligne.setLength(0);
                    ligne.append(essai);
                } else {
                    liste.add(ligne.toString());
                    ligne.setLength(0);
                    ligne.append(mot);
                }
            }
            liste.add(ligne.toString());
        }
        return liste;
    }

    private String tronquer(String texte, Paint p, float largeurMax) {
        // Text that already fits is returned unchanged.
        if (p.measureText(texte) <= largeurMax) return texte;
        String t = texte;
        while (t.length() > 1 && p.measureText(t + "…") > largeurMax) t = t.substring(0, t.length() - 1);
        return t + "…";
    }

    private static String espace(String siret) {
        // Non-digits are stripped; only exactly 14 digits get grouped, anything else comes back as
        // given.
        String s = siret.replaceAll("\\D", "");
        if (s.length() != 14) return siret;
        // Groups 3-3-3-3-2, so "12345678901234" becomes "123 456 789 012 34".
        return s.substring(0, 3) + " " + s.substring(3, 6) + " " + s.substring(6, 9) + " " + s.substring(9, 12) + " " + s.substring(12);
    }

    /** Charge la photo décrite dans le bloc (chemin local ou data URL base64). */
    private Bitmap chargerBitmap(JSONObject b) {
        try {
            // A "fichier" path is tried first relative to the app files folder, then as given.
            String chemin = b.optString("fichier", "");
            if (!chemin.isEmpty()) {
                File f = new File(contexte.getFilesDir(), chemin);
                if (!f.exists()) f = new File(chemin);
                if (f.exists()) {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    // Decodes at half width and half height, a quarter of the pixels, before any
                    // further scaling.
                    o.inSampleSize = 2;
                    Bitmap b2 = BitmapFactory.decodeFile(f.getAbsolutePath(), o);
                    if (b2 != null) return b2;
                }
            }
            String data = b.optString("donnee", "");
            // Falls back to a "data:image" URL in "donnee"; everything after the first comma is
            // decoded as base64.
            if (data.startsWith("data:image")) {
                int virgule = data.indexOf(',');
                if (virgule > 0) {
                    byte[] octets = Base64.decode(data.substring(virgule + 1), Base64.DEFAULT);
                    Bitmap b2 = BitmapFactory.decodeByteArray(octets, 0, octets.length);
                    if (b2 != null) return b2;
                }
            }
        } catch (Exception ignore) { }
        return null;
    }

    /** Réduit une image tout en conservant ses proportions (limite la taille du PDF). */
    private Bitmap redimensionner(Bitmap source, int largeurMax, int hauteurMax) {
        int w = source.getWidth(), h = source.getHeight();
        // Images already within the limits are returned as they are, with no copy made.
        if (w <= largeurMax && h <= hauteurMax) return source;
        // The smaller scale keeps proportions; 2000x1500 into 506x380 scales by 0.253 to 506 by
        // 379, and never below 1 pixel.
        float ratio = Math.min((float) largeurMax / w, (float) hauteurMax / h);
        return Bitmap.createScaledBitmap(source, Math.max(1, (int) (w * ratio)), Math.max(1, (int) (h * ratio)), true);
    }

    /** Copie le fichier enregistré vers le dossier public Documents/Univoq Chantier. */
    public static boolean versDocuments(Context ctx, File source, String mime) {
        // Returns true only after a full copy; any exception returns false.
        try {
            // From Android 10 the copy goes through MediaStore with a relative path under
            // Documents.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues v = new ContentValues();
                v.put(MediaStore.Downloads.DISPLAY_NAME, source.getName());
                v.put(MediaStore.Downloads.MIME_TYPE, mime);
                v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/Univoq Chantier");
                // Téléchargements n'accepte que Download/ : Documents/ passe par la collection des fichiers.
                Uri uri = ctx.getContentResolver().insert(MediaStore.Files.getContentUri("external"), v);
                // Null from insert or openOutputStream means no entry could be created, reported
                // as false.
                if (uri == null) return false;
                OutputStream out = ctx.getContentResolver().openOutputStream(uri);
                if (out == null) return false;
                FileInputStream in = new FileInputStream(source);
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                in.close();
                out.flush();
                out.close();
                return true;
            } else {
                // Before Android 10 the file is written directly under external storage, with the
                // folder created if missing.
                File dossier = new File(Environment.getExternalStorageDirectory(), "Documents/Univoq Chantier");
                if (!dossier.exists() && !dossier.mkdirs()) return false;
                File cible = new File(dossier, source.getName());
                FileInputStream in = new FileInputStream(source);
                FileOutputStream out = new FileOutputStream(cible);
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                in.close();
                out.flush();
                out.close();
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /** Taille lisible d'un fichier. */
    public static String taille(File f) {
        // A null or missing file reads as zero bytes.
        if (f == null || !f.exists()) return "0 o";
        long o = f.length();
        if (o < 1024) return o + " o";
        // Locale.FRANCE gives a decimal comma: 1536 bytes is "1,5 Ko".
        if (o < 1024 * 1024) return String.format(Locale.FRANCE, "%.1f Ko", o / 1024.0);
        // From 1024 * 1024 bytes upward, two decimals in megabytes.
        return String.format(Locale.FRANCE, "%.2f Mo", o / (1024.0 * 1024.0));
    }

    /** Lit un fichier (PDF) en base64, sans retour à la ligne. */
    public static String lireBase64(File f) {
        // Reads the whole file into memory and encodes it as one line with no line breaks; a read
        // error returns an empty string, the same as an empty file.
        try {
            FileInputStream in = new FileInputStream(f);
            ByteArrayOutputStream sortie = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) sortie.write(buf, 0, n);
            in.close();
            return Base64.encodeToString(sortie.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }
}

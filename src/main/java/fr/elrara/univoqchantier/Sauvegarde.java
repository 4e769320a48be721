package fr.elrara.univoqchantier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sauvegarde / restauration de tout le chantier.
 *
 * Une sauvegarde est une archive ZIP renommée {@code .univoq} qui contient :
 *   - {@code lisezmoi.txt}  : quoi, quand, par qui, version (lisible par l'utilisateur) ;
 *   - {@code donnees.json}  : tout l'état du chantier (chantiers, devis, budget, planning,
 *     factures, réserves, intervenants, réglages, abonnement) ;
 *   - {@code photos/*}      : les photos en fichiers (réserves + factures).
 *
 * Le ZIP n'est qu'un conteneur : il s'ouvre avec n'importe quel outil de décompression.
 *
 * Chiffrement OPTIONNEL au mot de passe (PBKDF2-HMAC-SHA256 + AES-256-GCM, intégrité
 * authentifiée). Format chiffré : magic {@code UNQV1} + sel(16) + iv(12) + AES/GCM + tag.
 */
public class Sauvegarde {

    public static final String MAGIE = "UNQV1";
    public static final String EXT = ".univoq";
    public static final String MIME = "application/octet-stream";
    private static final int COPIES_GARDEES = 3;
    private static final int ITERATIONS = 120000;
    private static final int TAILLE_SEL = 16;
    private static final int TAILLE_IV = 12;

    // Dossiers / fichiers.
    private final File donnees;        // interne : photos/, sauvegardes/, sauvegarde.json
    private final File temporaire;     // temporaire : fichiers produits et extraction

    // État de la dernière analyse (restauration en deux temps).
    private File extrait = null;        // dossier temporaire des photos extraites de la sauvegarde
    private String texteDonnees = null; // donnees.json de la dernière sauvegarde analysée
    private int photosLues = 0;
    private boolean derniereChiffree = false;
    private String dateLue = "";

    public Sauvegarde(File donnees, File temporaire) {
        this.donnees = donnees;
        this.temporaire = temporaire;
        // Both folders are created up front so later writes into them don't fail for a missing
        // parent.
        if (!donnees.exists()) donnees.mkdirs();
        if (!temporaire.exists()) temporaire.mkdirs();
    }

    /* ------------------------------------------------------------------------------------
     * DOSSIERS.
     * ------------------------------------------------------------------------------------ */

    /** Dossier des photos de réserves/factures. */
    public File dossierPhotos() { return new File(donnees, "photos"); }

    /** Dossier des copies locales rotatives. */
    public File dossierCopies() {
        File d = new File(donnees, "sauvegardes");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** Mémoire "dernière sauvegarde" (date, fournisseur, taille, nom). */
    public File fichierEtat() { return new File(donnees, "sauvegarde.json"); }

    /* ------------------------------------------------------------------------------------
     * FABRICATION.
     * ------------------------------------------------------------------------------------ */

    /**
     * Fabrique un fichier .univoq dans le dossier temporaire, chiffré si un mot de
     * passe est fourni.
     * @return le fichier produit.
     */
    public File fabriquer(String donneesJson, String version, String motDePasse) throws Exception {
        byte[] zip = zipper(donneesJson, version);
        // A null or empty password gives a plain ZIP that any unzip tool opens.
        byte[] sortie = (motDePasse != null && !motDePasse.isEmpty()) ? chiffrer(zip, motDePasse) : zip;
        File f = new File(temporaire, "sauvegarde-" + horodatage() + EXT);
        ecrire(f, sortie);
        return f;
    }

    private byte[] zipper(String donneesJson, String version) throws IOException {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(bas);
        // Favours speed over compression ratio for the whole archive.
        zos.setLevel(Deflater.BEST_SPEED);
        entree(zos, "lisezmoi.txt", lisezmoi(version, donneesJson).getBytes("UTF-8"));
        // A null JSON is stored as "{}" so the archive always has donnees.json and restores pass
        // the presence check.
        entree(zos, "donnees.json", (donneesJson == null ? "{}" : donneesJson).getBytes("UTF-8"));
        File[] fichiers = dossierPhotos().listFiles();
        if (fichiers != null) {
            // Sorting gives a stable entry order from one backup to the next.
            java.util.Arrays.sort(fichiers);
            for (int i = 0; i < fichiers.length; i++) {
                File f = fichiers[i];
                // Empty files are not archived.
                if (f.isFile() && f.length() > 0) {
                    entree(zos, "photos/" + f.getName(), lire(f));
                }
            }
        }
        zos.finish();
        zos.close();
        return bas.toByteArray();
    }

    private static void entree(ZipOutputStream zos, String nom, byte[] contenu) throws IOException {
        ZipEntry e = new ZipEntry(nom);
        e.setTime(System.currentTimeMillis());
        zos.putNextEntry(e);
        zos.write(contenu);
        zos.closeEntry();
    }

    private String lisezmoi(String version, String donneesJson) {
        int nbPhotos = 0;
        File[] fichiers = dossierPhotos().listFiles();
        if (fichiers != null) {
            // Counts every regular file, empty ones included.
            for (int i = 0; i < fichiers.length; i++) if (fichiers[i].isFile()) nbPhotos++;
        }
        StringBuilder a = new StringBuilder();
        a.append("Sauvegarde Univoq Chantier\n");
        a.append("==========================\n\n");
        // The phrases "Creee le ", " par ", "Univoq Chantier " and " (editeur" are what
        // dateDuLisezmoi and versionDuLisezmoi search for when restoring, so rewording this line
        // stops the date and version from being read back.
        a.append("Creee le ").append(dateLongue());
        a.append(" par Univoq Chantier ").append(version == null ? "" : version);
        a.append(" (editeur ELRARA).\n\n");
        a.append("Ce fichier contient TOUT le chantier :\n");
        a.append("  - donnees.json : chantiers, devis, budget, planning, factures,\n");
        a.append("    reserves, intervenants, reglages, abonnement ;\n");
        a.append("  - photos/ : ").append(nbPhotos).append(" photo(s) de reserves et de factures ;\n");
        a.append("  - donnees.json : ").append(donneesJson != null ? donneesJson.length() : 0).append(" caracteres.\n\n");
        a.append("Il s'agit d'une archive ZIP : elle s'ouvre avec n'importe quel outil\n");
        a.append("de decompression, meme sans l'application. Vos donnees sont a vous.\n\n");
        a.append("Pour restaurer : Univoq Chantier -> Reglages -> Sauvegarde -> Restaurer.\n");
        a.append("Le fichier n'est jamais transmis a ELRARA.\n");
        return a.toString();
    }

    /* ------------------------------------------------------------------------------------
     * RESTAURATION (analyse puis application, en deux temps).
     * ------------------------------------------------------------------------------------ */

    /**
     * Analyse un fichier .univoq et retourne son résumé en JSON.
     * Renseigne l'état nécessaire à {@link #appliquerPhotos} et extrait les photos dans un
     * dossier temporaire.
     */
    public String resumer(File fichier, String motDePasse, String version) {
        StringBuilder o = new StringBuilder();
        o.append("{");
        try {
            byte[] contenu = lire(fichier);
            // Anything under 4 bytes can be neither the 5-byte magic nor a ZIP header.
            if (contenu.length < 4) {
                return "{\"ok\":false,\"raison\":\"Fichier vide ou illisible\"}";
            }
            // Chiffrement ?
            boolean chiffre = commencePar(contenu, MAGIE.getBytes("UTF-8"));
            if (chiffre) {
                if (motDePasse == null || motDePasse.isEmpty()) {
                    return "{\"ok\":false,\"chiffre\":true,\"raison\":\"Cette sauvegarde est protegee par un mot de passe\"}";
                }
                try {
                    contenu = dechiffrer(contenu, motDePasse);
                } catch (Throwable e) {
                    return "{\"ok\":false,\"chiffre\":true,\"raison\":\"Mot de passe incorrect\"}";
                }
            }
            // Ce doit être un ZIP (commence par PK).
            if (!commencePar(contenu, new byte[]{0x50, 0x4B})) {
                return "{\"ok\":false,\"raison\":\"Ce fichier n'est pas une sauvegarde Univoq Chantier\"}";
            }
            // Extraction (données + photos dans un dossier temporaire propre).
            File extraitDemande = new File(temporaire, "restauration");
            // The previous extraction is wiped first so that photos left from an earlier analysis
            // are never applied with this one.
            supprimer(extraitDemande);
            extraitDemande.mkdirs();
            photosLues = 0;
            ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(contenu));
            texteDonnees = null;
            String lisezmoi = "";
            for (;;) {
                ZipEntry e = zis.getNextEntry();
                if (e == null) break;
                String nom = e.getName();
                if (nom.equals("donnees.json")) {
                    texteDonnees = new String(lireFlux(zis), "UTF-8");
                } else if (nom.equals("lisezmoi.txt")) {
                    lisezmoi = new String(lireFlux(zis), "UTF-8");
                } else if (nom.startsWith("photos/") && !e.isDirectory()) {
                    // Only the last path component is kept, so every photo lands directly inside
                    // the restauration folder; two entries with the same base name overwrite each
                    // other and are both counted.
                    String base = new File(nom).getName();
                    if (base.length() > 0) {
                        File cible = new File(extraitDemande, base);
                        FileOutputStream fos = new FileOutputStream(cible);
                        try { copier(zis, fos); } finally { fos.close(); }
                        photosLues++;
                    }
                }
                // Skips whatever part of the entry was not read, so the next getNextEntry starts
                // at a header.
                zis.closeEntry();
            }
            zis.close();
            if (texteDonnees == null) {
                return "{\"ok\":false,\"raison\":\"Archive incomplete : donnees.json absent\"}";
            }
            // extrait, dateLue and derniereChiffree are set only once donnees.json has been found,
            // so analysee() needs a full read.
            dateLue = dateDuLisezmoi(lisezmoi);
            derniereChiffree = chiffre;
            extrait = extraitDemande;
            o.append("\"ok\":true,");
            o.append("\"chiffre\":").append(chiffre).append(",");
            // This is the size of the ZIP after any decryption, not the size of the file on disk.
            o.append("\"octets\":").append(contenu.length).append(",");
            o.append("\"photos\":").append(photosLues).append(",");
            o.append("\"date\":\"").append(echapper(dateLue)).append("\",");
            o.append("\"donnees\":").append(texteDonnees.length()).append(",");
            o.append("\"version\":\"").append(echapper(versionDuLisezmoi(lisezmoi))).append("\"");
            o.append("}");
            return o.toString();
        } catch (Throwable e) {
            return "{\"ok\":false,\"raison\":\"" + echapper(String.valueOf(e.getMessage())) + "\"}";
        }
    }

    /** donnees.json de la dernière sauvegarde analysée. */
    public String texteDonnees() { return texteDonnees == null ? "" : texteDonnees; }

    /** Nombre de photos trouvées dans la dernière sauvegarde analysée. */
    public int photosLues() { return photosLues; }

    /** Une analyse valide a-t-elle été faite (donnees + photos extraites) ? */
    public boolean analysee() { return extrait != null && texteDonnees != null; }

    /** La dernière sauvegarde analysée était-elle chiffrée ? */
    public boolean chiffree() { return derniereChiffree; }

    /** Date indiquée dans le lisezmoi de la dernière sauvegarde analysée. */
    public String dateAnalysee() { return dateLue; }

    /**
     * Applique les photos extraites vers le dossier photos de l'app.
     * @param remplacer si true, efface d'abord les photos existantes (restauration
     *                  "remplacer") ; sinon les ajoute côte à côte (sans écraser).
     * @return nombre de photos copiées.
     */
    public int appliquerPhotos(boolean remplacer) throws IOException {
        if (extrait == null) throw new IOException("Aucune sauvegarde analysee");
        File dest = dossierPhotos();
        if (!dest.exists()) dest.mkdirs();
        // In replace mode the whole photo folder is emptied before copying; otherwise a name
        // already present is left untouched and not counted.
        if (remplacer) supprimer(dest);
        dest.mkdirs();
        File[] fichiers = extrait.listFiles();
        int n = 0;
        if (fichiers != null) {
            for (int i = 0; i < fichiers.length; i++) {
                File f = fichiers[i];
                if (f.isFile()) {
                    File cible = new File(dest, f.getName());
                    if (!cible.exists() || remplacer) {
                        copier(f, cible);
                        n++;
                    }
                }
            }
        }
        return n;
    }

    /* ------------------------------------------------------------------------------------
     * COPIES LOCALES ROTATIVES.
     * ------------------------------------------------------------------------------------ */

    /**
     * Crée une copie locale non chiffrée dans le dossier de l'app (3 gardées, plus
     * anciennes supprimées).
     */
    public File copieLocale(String donneesJson, String version) throws IOException {
        File dossier = dossierCopies();
        // Names only go down to the minute, so two copies made in the same minute share a name and
        // the second overwrites the first.
        File cible = new File(dossier, "copie-" + horodatage() + EXT);
        byte[] zip = zipper(donneesJson, version);
        ecrire(cible, zip);
        // Rotation : on garde les plus récentes.
        File[] liste = dossier.listFiles();
        if (liste != null && liste.length > COPIES_GARDEES) {
            // horodatage is zero-padded and fixed-width, so name order is time order; every entry
            // in the folder counts in the rotation. With 5 entries, indices 0 and 1 are deleted
            // and 3 remain.
            java.util.Arrays.sort(liste); // par nom = par date (horodatage lexicographique)
            // Supprime les plus anciennes
            for (int i = 0; i < liste.length - COPIES_GARDEES; i++) {
                liste[i].delete();
            }
        }
        return cible;
    }

    /** Copies locales disponibles, plus récente d'abord (JSON). */
    public String listerCopies() {
        File dossier = dossierCopies();
        File[] liste = dossier.listFiles();
        StringBuilder o = new StringBuilder("[");
        if (liste != null) {
            java.util.Arrays.sort(liste);
            boolean premier = true;
            // The array is walked backwards after sorting, so the newest copy comes first;
            // non-files are skipped.
            for (int i = liste.length - 1; i >= 0; i--) {
                File f = liste[i];
                if (!f.isFile()) continue;
                if (!premier) o.append(',');
                premier = false;
                o.append("{\"chemin\":\"").append(echapper(f.getAbsolutePath())).append("\",");
                o.append("\"nom\":\"").append(echapper(f.getName())).append("\",");
                o.append("\"octets\":").append(f.length()).append(",");
                o.append("\"date\":\"").append(echapper(dateDuNom(f.getName()))).append("\"}");
            }
        }
        o.append(']');
        return o.toString();
    }

    /* ------------------------------------------------------------------------------------
     * MÉMOIRE "DERNIÈRE SAUVEGARDE".
     * ------------------------------------------------------------------------------------ */

    /** Mémorise la dernière sauvegarde réussie (date = maintenant, fournisseur, octets, nom). */
    public void noter(String fournisseur, long octets, String nom) {
        try {
            String date = maintenantTexte();
            FileOutputStream fos = new FileOutputStream(fichierEtat());
            // The stored "jours" is always 0; etat() recomputes the age from "date" and never
            // reads this field.
            String json = "{\"date\":\"" + date + "\",\"jours\":0,"
                    + "\"fournisseur\":\"" + echapper(fournisseur) + "\","
                    + "\"nom\":\"" + echapper(nom) + "\","
                    + "\"octets\":" + octets + "}";
            fos.write(json.getBytes("UTF-8"));
            fos.close();
        } catch (Throwable e) { /* mémoire best-effort */ }
    }

    /**
     * État complet de la sauvegarde (JSON).
     * jamais=true si aucune sauvegarde notée ; jours = ancienneté ; copies = liste des
     * copies locales.
     */
    public String etat() {
        boolean jamais = true;
        String date = "";
        String fournisseur = "";
        String nom = "";
        long octets = 0;
        try {
            String brut = new String(lire(fichierEtat()), "UTF-8");
            date = champ(brut, "date");
            // A missing or unreadable state file leaves jamais true and jours at -1.
            jamais = date.isEmpty();
            fournisseur = champ(brut, "fournisseur");
            nom = champ(brut, "nom");
            String o = champ(brut, "octets");
            octets = Long.parseLong(o.isEmpty() ? "0" : o);
        } catch (Throwable e) { /* pas encore de sauvegarde */ }
        int jours = -1;
        if (!jamais) jours = joursDepuis(date);
        int nbPhotos = 0;
        File[] fichiers = dossierPhotos().listFiles();
        if (fichiers != null) {
            for (int i = 0; i < fichiers.length; i++) if (fichiers[i].isFile()) nbPhotos++;
        }
        StringBuilder o = new StringBuilder();
        o.append("{\"ok\":true,");
        o.append("\"jamais\":").append(jamais).append(",");
        o.append("\"date\":\"").append(echapper(date)).append("\",");
        o.append("\"jours\":").append(jours).append(",");
        o.append("\"fournisseur\":\"").append(echapper(fournisseur)).append("\",");
        o.append("\"nom\":\"").append(echapper(nom)).append("\",");
        o.append("\"octets\":").append(octets).append(",");
        o.append("\"photos\":").append(nbPhotos).append(",");
        o.append("\"copies\":").append(listerCopies());
        o.append("}");
        return o.toString();
    }

    /* ------------------------------------------------------------------------------------
     * CHIFFREMENT AU MOT DE PASSE (PBKDF2 + AES-256-GCM).
     * ------------------------------------------------------------------------------------ */

    /** Chiffre {@code zip} au mot de passe. Format : MAGIC | sel(16) | iv(12) | AES/GCM+tag. */
    public static byte[] chiffrer(byte[] zip, String motDePasse) throws Exception {
        byte[] sel = new byte[TAILLE_SEL];
        byte[] iv = new byte[TAILLE_IV];
        // The salt and IV are drawn fresh on every call, so the same ZIP and password never give
        // the same bytes, and each file derives its own key.
        new SecureRandom().nextBytes(sel);
        new SecureRandom().nextBytes(iv);
        SecretKeySpec cle = cle(motDePasse, sel);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The tag is 128 bits, so output size is 33 header bytes plus the ZIP plus 16; a 1000-byte
        // ZIP gives 1049 bytes.
        c.init(Cipher.ENCRYPT_MODE, cle, new GCMParameterSpec(128, iv));
        ByteArrayOutputStream sortie = new ByteArrayOutputStream();
        sortie.write(MAGIE.getBytes("UTF-8"));
        sortie.write(sel);
        sortie.write(iv);
        CipherOutputStream cos = new CipherOutputStream(sortie, c);
        cos.write(zip);
        // Closing the stream is what runs the final GCM step and appends the 16-byte tag; without
        // it the output has no tag and decryption always fails.
        cos.close(); // termine l'écriture du tag GCM
        return sortie.toByteArray();
    }

    /** Déchiffre un .univoq chiffré. Lève une exception si l'entête est absent ou le mdp faux. */
    public static byte[] dechiffrer(byte[] donnees, String motDePasse) throws Exception {
        int magie = MAGIE.length();
        if (!commencePar(donnees, MAGIE.getBytes("UTF-8"))) {
            throw new IOException("entete absent");
        }
        byte[] sel = java.util.Arrays.copyOfRange(donnees, magie, magie + TAILLE_SEL);
        byte[] iv = java.util.Arrays.copyOfRange(donnees, magie + TAILLE_SEL,
                magie + TAILLE_SEL + TAILLE_IV);
        SecretKeySpec cle = cle(motDePasse, sel);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, cle, new GCMParameterSpec(128, iv));
        // Le flux chiffré commence après l'entête ; le tag GCM est en fin de flux chiffré.
        int debut = magie + TAILLE_SEL + TAILLE_IV;
        CipherInputStream cis = new CipherInputStream(
                new ByteArrayInputStream(donnees, debut, donnees.length - magie - TAILLE_SEL - TAILLE_IV), c);
        // With GCM the tag is checked only once the whole stream has been read, so a wrong
        // password surfaces as an exception here and not earlier.
        return lireFlux(cis);
    }

    /**
     * Key derivation uses 120000 PBKDF2-HMAC-SHA256 rounds with the file's own salt and gives a
     * 256-bit key, so AES-256 is used; every encryption and decryption pays this cost once.
     */
    private static SecretKeySpec cle(String motDePasse, byte[] sel) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(motDePasse.toCharArray(), sel, ITERATIONS, 256);
        SecretKeyFactory fabrique = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] brut = fabrique.generateSecret(spec).getEncoded();
        return new SecretKeySpec(brut, "AES");
    }

    public static boolean commencePar(byte[] contenu, byte[] debut) {
        if (contenu.length < debut.length) return false;
        for (int i = 0; i < debut.length; i++) {
            if (contenu[i] != debut[i]) return false;
        }
        return true;
    }

    /* ------------------------------------------------------------------------------------
     * OUTILS DE FICHIERS.
     * ------------------------------------------------------------------------------------ */

    public static byte[] lire(File f) throws IOException {
        FileInputStream fis = new FileInputStream(f);
        try {
            return lireFlux(fis);
        } finally {
            fis.close();
        }
    }

    public static byte[] lireFlux(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        copier(is, bos);
        return bos.toByteArray();
    }

    public static void copier(InputStream in, OutputStream out) throws IOException {
        byte[] tampon = new byte[8192];
        int lu;
        while ((lu = in.read(tampon)) > 0) {
            out.write(tampon, 0, lu);
        }
    }
    /**
     * dest is overwritten if it exists.
     */
    public static void copier(File src, File dest) throws IOException {
        FileInputStream in = new FileInputStream(src);
        try {
            FileOutputStream out = new FileOutputStream(dest);
            try {
                copier(in, out);
                out.flush();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static void ecrire(File f, byte[] contenu) throws IOException {
        FileOutputStream fos = new FileOutputStream(f);
        try {
            fos.write(contenu);
            fos.flush();
        } finally {
            fos.close();
        }
    }

    /** Supprime récursivement un fichier ou un dossier (silencieux). */
    public static void supprimer(File f) {
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) {
            File[] enfants = f.listFiles();
            if (enfants != null) {
                for (int i = 0; i < enfants.length; i++) supprimer(enfants[i]);
            }
        }
        f.delete();
    }

    /** Lecture lisible d'une taille en octets (ko / Mo). */
    public static String tailleLisible(long o) {
        // 1023 gives "1023 o", 1536 gives "2 ko", 1572864 gives "1,5 Mo" with the French decimal
        // comma.
        if (o < 1024) return o + " o";
        double ko = o / 1024.0;
        if (ko < 1024) return String.format(Locale.FRANCE, "%.0f ko", ko);
        return String.format(Locale.FRANCE, "%.1f Mo", ko / 1024.0);
    }

    public static String horodatage() {
        return new SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.FRANCE).format(new Date());
    }

    public static String dateLongue() {
        return new SimpleDateFormat("dd/MM/yyyy 'a' HH:mm", Locale.FRANCE).format(new Date());
    }

    public static String maintenantTexte() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.FRANCE).format(new Date());
    }

    /** Jours écoulés depuis une date {@code yyyy-MM-dd HH:mm} ; -1 si illisible. */
    public static int joursDepuis(String date) {
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.FRANCE).parse(date);
            // 86400000 ms per day with truncating division: 47 hours ago gives 1.
            return (int) ((System.currentTimeMillis() - d.getTime()) / 86400000L);
        } catch (Throwable e) {
            return -1;
        }
    }

    /** Valeur d'une clé simple "clé":valeur dans un JSON plat (chaîne ou nombre/booléen). */
    public static String champ(String t, String cle) {
        // Only the first occurrence of the key is used. A quoted value ends at the next quote and
        // escapes are not decoded. A bare value ends at ',' or '}'. Only spaces are skipped before
        // the value.
        if (t == null) return "";
        String motif = "\"" + cle + "\":";
        int i = t.indexOf(motif);
        if (i < 0) return "";
        int deb = i + motif.length();
        // Saute les espaces éventuels.
        while (deb < t.length() && t.charAt(deb) == ' ') deb++;
        if (deb >= t.length()) return "";
        if (t.charAt(deb) == '"') {
            deb++;
            int fin = t.indexOf('"', deb);
            return (fin < 0) ? "" : t.substring(deb, fin);
        }
        int fin = deb;
        while (fin < t.length() && ",}".indexOf(t.charAt(fin)) < 0) fin++;
        return t.substring(deb, fin).trim();
    }

    private static String dateDuLisezmoi(String lisezmoi) {
        int i = lisezmoi.indexOf("Creee le ");
        if (i < 0) return "";
        int fin = lisezmoi.indexOf(" par ", i);
        return (fin < 0) ? "" : lisezmoi.substring(i + "Creee le ".length(), fin).trim();
    }

    private static String versionDuLisezmoi(String lisezmoi) {
        // If "Creee le " is absent, indexOf gets -1, which is treated as 0, so the search covers
        // the whole text. An empty version in the text reads back as "" after trim.
        int i = lisezmoi.indexOf("Univoq Chantier ", lisezmoi.indexOf("Creee le "));
        if (i < 0) return "";
        int fin = lisezmoi.indexOf(" (editeur", i);
        return (fin < 0) ? "" : lisezmoi.substring(i + "Univoq Chantier ".length(), fin).trim();
    }

    /** "copie-yyyy-MM-dd-HHmm.univoq" -> "dd/MM/yyyy a HH:mm" (best-effort). */
    private static String dateDuNom(String nom) {
        try {
            // Every "copie-" and ".univoq" is removed, and a name that doesn't parse is returned
            // as it stands.
            String base = nom.replace("copie-", "").replace(EXT, "");
            Date d = new SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.FRANCE).parse(base);
            return new SimpleDateFormat("dd/MM/yyyy 'a' HH:mm", Locale.FRANCE).format(d);
        } catch (Throwable e) {
            return nom;
        }
    }

    /** Échappe une chaîne pour l'insérer dans du JSON maison. */
    public static String echapper(String s) {
        if (s == null) return "";
        StringBuilder o = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':  o.append("\\\""); break;
                case '\\': o.append("\\\\"); break;
                case '\n': o.append("\\n"); break;
                case '\r': o.append("\\r"); break;
                case '\t': o.append("\\t"); break;
                default:
                    if (c < 0x20) o.append(' ');
                    else o.append(c);
            }
        }
        return o.toString();
    }

    /** Noms des entrées d'une sauvegarde. */
    public static java.util.List<String> entrees(File f) throws IOException {
        java.util.List<String> noms = new java.util.ArrayList<String>();
        // Works on plain ZIPs only: on an encrypted file no entry header is found, so the list is
        // empty; likewise extraire returns null.
        ZipInputStream zis = new ZipInputStream(new FileInputStream(f));
        for (;;) {
            ZipEntry e = zis.getNextEntry();
            if (e == null) break;
            noms.add(e.getName());
        }
        zis.close();
        return noms;
    }

    /** Lit le contenu d'une entrée précise d'une sauvegarde (null si absente). */
    public static byte[] extraire(File f, String nomEntree) throws IOException {
        ZipInputStream zis = new ZipInputStream(new FileInputStream(f));
        byte[] res = null;
        for (;;) {
            ZipEntry e = zis.getNextEntry();
            if (e == null) break;
            if (e.getName().equals(nomEntree)) {
                res = lireFlux(zis);
                break;
            }
        }
        zis.close();
        return res;
    }

    /** Jeu de caractères UTF-8. */
    static Charset utf8() { return Charset.forName("UTF-8"); }
}

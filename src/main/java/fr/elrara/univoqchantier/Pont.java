/*
 * Bridges a WebView page to native Android services: stored data, PDF and file export, sharing,
 * printing, OCR, camera and gallery, backups, maps, a device identifier, toasts and vibration.
 * Many methods return JSON text at once, and most of those catch every Throwable and return a
 * fixed fallback. The rest start work and answer later through rappeler, which posts a call to a
 * window.UnivoqCallback function on the UI thread. OCR, licence, SIRET and backup application run
 * on a new Thread, while invoice picking, camera, gallery, location and backup files are handed to
 * MainActivity, whose results come back through the repondre* methods. The Depot, Photos and
 * Sauvegarde objects built in the constructor are shared by every method that uses them.
 */
package fr.elrara.univoqchantier;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Pont natif exposé à la page ; les réponses asynchrones passent par UnivoqCallback.
 *
 * Les méthodes @JavascriptInterface sont appelées par le WebView depuis un autre
 * fil ; elles ne doivent ni lancer ni propager d'exception.
 */
public class Pont {

    /**
     * Reported by version() and info(), and passed to Sauvegarde when a local copy is written or
     * an archive is summarised.
     */
    public static final String VERSION = "1.12.0";

    private final MainActivity act;
    private final WebView web;
    private final Depot depot;
    private final Photos photos;

    /**
     * One instance lives as long as this bridge, so whatever state a call leaves in it is what
     * later calls such as analysee(), texteDonnees() and appliquerPhotos() work on;
     * sauvegardeNative() hands the same instance to the activity.
     */
    private final Sauvegarde sauvegarde;

    /**
     * act and web must stay usable for the bridge's whole life, because every callback goes
     * through act.runOnUiThread and web.evaluateJavascript.
     */
    public Pont(MainActivity act, WebView web) {
        this.act = act;
        this.web = web;
        this.depot = new Depot(act);
        this.photos = new Photos(act);
        this.sauvegarde = new Sauvegarde(act.getFilesDir(), act.getCacheDir());
    }

    /** Rappelle la page par un saut sur le fil de l'interface, jamais d'exception. */
    private void rappeler(final String fonction, final String charge) {
        // JSONObject.quote turns the payload into one quoted, escaped JavaScript string literal,
        // so the page receives a single string argument that it must parse itself; the leading
        // window.UnivoqCallback && check makes the call do nothing when the page has not defined
        // the callback object.
        final String js = "window.UnivoqCallback && window.UnivoqCallback." + fonction
                + "(" + JSONObject.quote(charge) + ")";
        // WebView methods must be called on the UI thread, and rappeler is reached from background
        // threads (OCR, licence, SIRET, restore), so the call is posted there.
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    web.evaluateJavascript(js, null);
                } catch (Throwable t) {
                    // interface détruite entre-temps : rien à faire
                }
            }
        });
    }

    // ---- Données ----

    @JavascriptInterface
    public String charger() {
        try {
            return depot.charger();
        } catch (Throwable e) {
            return "{\"vide\":true}";
        }
    }

    /**
     * Hands the page's JSON text straight to the Depot; false covers both a refused write and any
     * exception, so the page cannot tell the two apart.
     */
    @JavascriptInterface
    public boolean enregistrer(String json) {
        try {
            return depot.enregistrer(json);
        } catch (Throwable e) {
            return false;
        }
    }

    @JavascriptInterface
    public String stats() {
        try {
            return depot.statistiques().toString();
        } catch (Throwable e) {
            return "{\"ok\":false}";
        }
    }

    @JavascriptInterface
    public String autotest() {
        try {
            return depot.autoTest().toString();
        } catch (Throwable e) {
            return "{\"ok\":false}";
        }
    }

    /**
     * Same contract as enregistrer: the Depot's own result, or false on any exception.
     */
    @JavascriptInterface
    public boolean toutEffacer() {
        try {
            return depot.toutEffacer();
        } catch (Throwable e) {
            return false;
        }
    }

    @JavascriptInterface
    public String documents() {
        try {
            return depot.listerDocuments();
        } catch (Throwable e) {
            return "[]";
        }
    }

    /**
     * If any step throws, the fields already put stay in the object and ok is set to false, so a
     * partial object can come back.
     */
    @JavascriptInterface
    public String info() {
        JSONObject o = new JSONObject();
        try {
            PackageInfo pi = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            o.put("paquet", act.getPackageName());
            o.put("versionNom", pi.versionName);
            o.put("versionCode", pi.versionCode);
            o.put("android", Build.VERSION.RELEASE);
            o.put("api", Build.VERSION.SDK_INT);
            o.put("appareil", Build.MANUFACTURER + " " + Build.MODEL);
            // The absolute paths of the database file and the private files folder are handed to
            // the page as plain text.
            o.put("base", depot.fichierBase().getAbsolutePath());
            o.put("dossierFichiers", act.getFilesDir().getAbsolutePath());
            o.put("moteur", "Univoq Chantier " + VERSION + " (Atelier Exemple)");
            o.put("ok", true);
        } catch (Throwable e) {
            try { o.put("ok", false); } catch (Throwable u) { /* rien */ }
        }
        return o.toString();
    }

    // ---- Documents / partage ----

    /** Produit un PDF à partir d'un texte. */
    @JavascriptInterface
    public String pdf(String texte, String nomDemande) {
        JSONObject o = new JSONObject();
        try {
            // Name rules, traced: null or an empty string becomes document.pdf, Devis 12 becomes
            // Devis 12.pdf, and Plan.PDF keeps its name because the check lowercases first. The
            // extension is added before nettoyer, so the character replacement applies to the
            // final name.
            String nom = nomDemande == null || nomDemande.isEmpty() ? "document" : nomDemande;
            if (!nom.toLowerCase().endsWith(".pdf")) nom = nom + ".pdf";
            nom = nettoyer(nom);
            Pdf pdf = new Pdf(act);
            File f = pdf.composer(texte, nom);
            // Each generated PDF is recorded in the Depot under the kind PDF before the reply is
            // built; a failure here sends the whole call to the catch even though the file exists.
            depot.tracerDocument("PDF", null, nom, f.getAbsolutePath(), f.length());
            o.put("ok", true);
            o.put("nom", nom);
            o.put("fichier", f.getAbsolutePath());
            // unite carries the raw byte count and taille the value Pdf.taille computes for the
            // same file, so the page gets both.
            o.put("unite", f.length());
            o.put("taille", Pdf.taille(f));
            o.put("mime", "application/pdf");
            o.put("message", "PDF généré (" + Pdf.taille(f) + ")");
        } catch (Throwable e) {
            try {
                o.put("ok", false);
                // The exception message follows a fixed prefix; a Throwable without a message
                // gives a reason ending in null through string concatenation.
                o.put("raison", "Génération impossible : " + e.getMessage());
            } catch (Throwable u) { /* rien */ }
        }
        return o.toString();
    }

    /** Écrit un fichier (texte CSV ou autre) dans documents/. */
    @JavascriptInterface
    public String ecrireFichier(String contenu, String nomDemande, String mime) {
        JSONObject o = new JSONObject();
        try {
            // Files go to the documents subfolder of the private files folder, created on first
            // use; an existing file with the same cleaned name is overwritten because
            // FileOutputStream is opened without append.
            File dossier = new File(act.getFilesDir(), "documents");
            if (!dossier.exists()) dossier.mkdirs();
            String nom = nomDemande == null || nomDemande.isEmpty() ? "export.txt" : nomDemande;
            nom = nettoyer(nom);
            File f = new File(dossier, nom);
            FileOutputStream out = new FileOutputStream(f);
            // Text is written as UTF-8, and null content produces an empty file instead of
            // failing.
            byte[] octets = contenu == null ? new byte[0] : contenu.getBytes("UTF-8");
            // The finally block closes the stream even when write throws; that exception still
            // reaches the outer catch and becomes ok:false.
            try {
                out.write(octets);
                out.flush();
            } finally {
                out.close();
            }
            // The recorded kind is CSV when the MIME type contains csv, such as text/csv,
            // otherwise Fichier; a null MIME type gives Fichier here and text/plain in the reply.
            depot.tracerDocument(mime != null && mime.contains("csv") ? "CSV" : "Fichier",
                    null, nom, f.getAbsolutePath(), f.length());
            o.put("ok", true);
            o.put("nom", nom);
            o.put("fichier", f.getAbsolutePath());
            o.put("taille", Pdf.taille(f));
            o.put("mime", mime == null ? "text/plain" : mime);
        } catch (Throwable e) {
            try {
                o.put("ok", false);
                // String.valueOf keeps raison as the string null when the exception has no
                // message.
                o.put("raison", String.valueOf(e.getMessage()));
            } catch (Throwable u) { /* rien */ }
        }
        return o.toString();
    }

    /** Copie un fichier privé vers Documents/Univoq Chantier. */
    @JavascriptInterface
    public boolean enregistrerDansDocuments(String chemin, String mime) {
        try {
            // Only existence is checked before the copy is handed to Pdf.versDocuments; a missing
            // file or any exception returns false, and a null MIME type becomes
            // application/octet-stream.
            File f = new File(chemin);
            if (!f.exists()) return false;
            return Pdf.versDocuments(act, f, mime == null ? "application/octet-stream" : mime);
        } catch (Throwable e) {
            return false;
        }
    }

    /** Partage un fichier local par le sélecteur système Android. */
    @JavascriptInterface
    public void partagerFichier(String chemin, String mime, String titre) {
        // Unlike partagePieceJointe, this builds and starts the share Intent on the calling
        // thread; every problem is shown as a toast, never returned.
        try {
            File f = new File(chemin);
            if (!f.exists()) { toast("Fichier introuvable"); return; }
            // Fournisseur.adresse gives the Uri placed in the Intent; a null Uri stops the share
            // with a toast.
            Uri uri = Fournisseur.adresse(act, f);
            if (uri == null) { toast("Partage impossible pour ce fichier"); return; }
            Intent envoi = new Intent(Intent.ACTION_SEND);
            envoi.setType(mime == null || mime.isEmpty() ? "application/octet-stream" : mime);
            envoi.putExtra(Intent.EXTRA_STREAM, uri);
            envoi.putExtra(Intent.EXTRA_SUBJECT, titre == null ? "Univoq Chantier" : titre);
            // The ClipData entry plus FLAG_GRANT_READ_URI_PERMISSION grants read access to the Uri
            // to whichever app receives the Intent.
            envoi.setClipData(ClipData.newRawUri(f.getName(), uri));
            envoi.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent dialogue = Intent.createChooser(envoi, titre == null ? "Partager avec…" : titre);
            act.startActivity(dialogue);
        } catch (Throwable e) {
            toast("Partage indisponible sur cet appareil");
        }
    }

    // ---- OCR ----

    @JavascriptInterface
    public void lireOcr(final String fichier) {
        // OCR runs on a new thread so the bridge call returns at once; the ocr callback is posted
        // whether reading succeeds, finds nothing or throws.
        new Thread(new Runnable() {
            @Override public void run() {
                JSONObject o = new JSONObject();
                try {
                    // A path starting with / is used as is; anything else is taken relative to the
                    // private files folder, and a null argument becomes a file named null there
                    // through String.valueOf.
                    File f = fichier != null && fichier.startsWith("/")
                            ? new File(fichier) : new File(act.getFilesDir(), String.valueOf(fichier));
                    long debut = System.currentTimeMillis();
                    Ocr ocr = new Ocr(act);
                    String texte = ocr.lireFichier(f);
                    // ok means the trimmed text is not empty, so an image read as whitespace only
                    // gives ok:false with a raison below.
                    o.put("ok", texte != null && texte.trim().length() > 0);
                    o.put("fichier", String.valueOf(fichier));
                    o.put("texte", texte == null ? "" : texte);
                    o.put("mots", Ocr.mots(texte));
                    o.put("montants", Ocr.montants(texte));
                    // Rounded to one decimal: an angle of 2.46 times 10 is 24.6, Math.round gives
                    // 25, and dividing by 10f gives 2.5.
                    o.put("angle", Math.round(Ocr.dernierAngle() * 10f) / 10f);
                    // The angle, sheet and error values come from static Ocr accessors read after
                    // lireFichier returns, not from the ocr instance.
                    o.put("feuille", Ocr.feuilleRecadree());
                    o.put("dureeMs", System.currentTimeMillis() - debut);
                    if (texte == null || texte.trim().length() == 0) {
                        // Ocr's last error is preferred as the reason; when it is empty a generic
                        // message is used.
                        o.put("raison", Ocr.derniereErreur().length() > 0
                                ? Ocr.derniereErreur() : "Aucun texte reconnu sur cette image");
                    }
                } catch (Throwable e) {
                    try {
                        o.put("ok", false);
                        o.put("raison", "Scanner indisponible : " + e.getMessage());
                    } catch (Throwable u) { /* rien */ }
                }
                rappeler("ocr", o.toString());
            }
        }).start();
    }

    @JavascriptInterface
    public String etatScanner() {
        // If an Ocr accessor throws, the fields put so far are returned as is. The last error
        // appears as erreur every time and again as derniereErreur only when it is not empty.
        JSONObject o = new JSONObject();
        try {
            o.put("etat", Ocr.etat(act));
            o.put("langue", Ocr.LANGUE);
            o.put("modele", Ocr.tailleModele(act));
            o.put("erreur", Ocr.derniereErreur());
            o.put("feuille", Ocr.feuilleRecadree());
            o.put("confiance", Ocr.derniereConfiance());
            if (Ocr.derniereErreur().length() > 0) {
                o.put("derniereErreur", Ocr.derniereErreur());
            }
        } catch (Throwable e) { /* rien */ }
        return o.toString();
    }

    // ---- Factures ----

    @JavascriptInterface
    public void choisirFacture() {
        // The picking happens in the activity; repondreFacture is the method that delivers a
        // result to the page's facture callback.
        if (act == null) {
            toast("Application indisponible");
            return;
        }
        act.choisirFacture();
    }

    /**
     * Same posting as rappeler but on the facture callback; a null result becomes {"ok":false} so
     * the page still gets an answer object.
     */
    public void repondreFacture(final JSONObject resultat) {
        final String json = resultat == null ? "{\"ok\":false}" : resultat.toString();
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    web.evaluateJavascript("window.UnivoqCallback && window.UnivoqCallback.facture("
                            + JSONObject.quote(json) + ")", null);
                } catch (Throwable t) {
                    // La page peut être fermée entre le choix et la réponse.
                }
            }
        });
    }

    // ---- Partage / impression ----

    @JavascriptInterface
    public void envoyerPieceJointe(String fichier, String mime,
                                   String destinataire, String sujet, String message) {
        // Default MIME type application/pdf; with no package list, partagePieceJointe goes
        // straight to the general chooser with recipient, subject and text filled in.
        partagePieceJointe(fichier, mime == null || mime.isEmpty() ? "application/pdf" : mime,
                destinataire, sujet, message, null);
    }

    @JavascriptInterface
    public void envoyerParMail(String fichier, String mime,
                               String destinataire, String sujet, String message) {
        // COURRIER is a marker, not a package name: partagePieceJointe reacts to it by opening a
        // chooser titled for e-mail instead of targeting one app.
        partagePieceJointe(fichier, mime == null || mime.isEmpty() ? "application/pdf" : mime,
                destinataire, sujet, message, new String[] { "COURRIER" });
    }

    @JavascriptInterface
    public void envoyerWhatsApp(String fichier, String mime, String message) {
        // The two package names are tried in order through a direct Intent each; recipient and
        // subject are never set on this path.
        partagePieceJointe(
                fichier,
                mime == null || mime.isEmpty() ? "application/pdf" : mime,
                null,
                null,
                message,
                new String[] { "com.whatsapp", "com.whatsapp.w4b" });
    }

    /**
     * Runs on the UI thread and builds one ACTION_SEND Intent: stream Uri and file name always,
     * subject, text and recipient only when non-empty, the recipient as the String array
     * EXTRA_EMAIL expects. With paquets, entries are tried in order and the first startActivity
     * that does not throw ends the method; if each one throws or paquets is null, a general
     * chooser named after the file is shown.
     */
    private void partagePieceJointe(final String chemin, final String mime,
                                    final String destinataire, final String sujet,
                                    final String message, final String[] paquets) {
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    File fichier = new File(chemin);
                    if (!fichier.exists()) {
                        toast("Document introuvable");
                        return;
                    }
                    Uri uri = Fournisseur.adresse(act, fichier);
                    if (uri == null) {
                        toast("Partage impossible pour ce document");
                        return;
                    }
                    Intent envoi = new Intent(Intent.ACTION_SEND);
                    envoi.setType(mime);
                    envoi.putExtra(Intent.EXTRA_STREAM, uri);
                    envoi.putExtra(Intent.EXTRA_TITLE, fichier.getName());
                    if (sujet != null && sujet.length() > 0) {
                        envoi.putExtra(Intent.EXTRA_SUBJECT, sujet);
                    }
                    if (message != null && message.length() > 0) {
                        envoi.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    if (destinataire != null && destinataire.length() > 0) {
                        envoi.putExtra(Intent.EXTRA_EMAIL, new String[] { destinataire });
                    }
                    envoi.setClipData(ClipData.newRawUri(fichier.getName(), uri));
                    envoi.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    if (paquets != null) {
                        for (String paquet : paquets) {
                            boolean courriel = "COURRIER".equals(paquet);
                            try {
                                if (courriel) {
                                    act.startActivity(Intent.createChooser(
                                            envoi, "Envoyer par e-mail — le PDF est déjà joint"));
                                    return;
                                }
                                // A copy is targeted so that setPackage does not stay on envoi,
                                // which the next entry and the final chooser still use untargeted.
                                Intent dirige = new Intent(envoi);
                                dirige.setPackage(paquet);
                                act.startActivity(dirige);
                                return;
                            } catch (Throwable absent) {
                                // Application absente : essaie le paquet suivant.
                            }
                        }
                    }
                    Intent dialogue = Intent.createChooser(envoi,
                            "Envoyer « " + fichier.getName() + " » avec…");
                    act.startActivity(dialogue);
                } catch (Throwable e) {
                    toast("Aucune application pour envoyer ce document");
                }
            }
        });
    }

    /** Partage libre d'un texte. */
    @JavascriptInterface
    public void shareText(final String titre, final String texte, final String mime) {
        // Text only, with no stream or grant; a null title becomes the app name and null text an
        // empty string.
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    Intent envoi = new Intent(Intent.ACTION_SEND);
                    envoi.setType(mime != null && !mime.isEmpty() ? mime : "text/plain");
                    envoi.putExtra(Intent.EXTRA_SUBJECT, titre == null ? "Univoq Chantier" : titre);
                    envoi.putExtra(Intent.EXTRA_TEXT, texte == null ? "" : texte);
                    act.startActivity(Intent.createChooser(envoi, "Partager avec…"));
                } catch (Throwable e) {
                    toast("Partage indisponible");
                }
            }
        });
    }

    /** Imprimer la page courante (dialogue d'impression). */
    @JavascriptInterface
    public void printPage() {
        // Prints what the WebView currently shows through the system print dialogue, preset to A4
        // in colour; this is posted to the UI thread because it uses the WebView.
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    PrintManager pm = (PrintManager) act.getSystemService(Context.PRINT_SERVICE);
                    if (pm == null) { toast("Service d'impression indisponible"); return; }
                    PrintDocumentAdapter adapt = web.createPrintDocumentAdapter("UnivoqChantier");
                    PrintAttributes attrs = new PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                            .build();
                    pm.print("Univoq Chantier", adapt, attrs);
                } catch (Throwable e) {
                    toast("Impression indisponible sur cet appareil");
                }
            }
        });
    }

    // ---- Photos ----

    @JavascriptInterface
    public void photo(String role) {
        try {
            // The camera is given a new file that Photos makes for the tmp argument; the page's
            // answer arrives later on the photo callback, fed by repondrePhoto or
            // repondreErreurPhoto.
            File tmp = photos.nouveauFichier("tmp");
            act.lancerAppareilPhoto(tmp, role == null ? "photo" : role);
        } catch (Throwable e) {
            toast("Appareil photo indisponible");
        }
    }

    @JavascriptInterface
    public void galerie(String role) {
        try {
            act.lancerGalerie(role == null ? "photo" : role);
        } catch (Throwable e) {
            toast("Galerie indisponible");
        }
    }

    // Appels de retour venus de l'activité
    void repondrePhoto(final File fichier, final String role) {
        // Photos.traiter builds the reply first; only a successful invoice photo goes through OCR,
        // on a new thread so the caller is not held, and both paths end with one photo callback.
        JSONObject r = photos.traiter(fichier, role);
        // Factures : enrichir avec le texte lu par l'OCR embarqué, en fil secondaire.
        if ("facture".equals(role) && r.optBoolean("ok", false)) {
            new Thread(new Runnable() {
                @Override public void run() {
                    enrichirOcr(r);
                    rappeler("photo", r.toString());
                }
            }).start();
        } else {
            rappeler("photo", r.toString());
        }
    }

    /** Lit le texte de la photo par l'OCR embarqué et l'ajoute à la réponse. */
    private void enrichirOcr(JSONObject r) {
        try {
            // The reply's fichier is resolved under the private files folder; without it the reply
            // is sent unchanged.
            String fichier = r.optString("fichier", "");
            if (fichier.length() == 0) return;
            // toast() posts to the UI thread, so calling it from this background thread is
            // allowed.
            toast("Lecture du texte en cours…");
            long debut = System.currentTimeMillis();
            File f = new File(act.getFilesDir(), fichier);
            Ocr ocr = new Ocr(act);
            String texte = ocr.lireFichier(f);
            if (texte != null && texte.trim().length() > 0) {
                r.put("texte", texte);
                // texteVide flags a short read: TOTAL 12 trims to 8 characters, below 12, so it is
                // true even though ocr is true.
                r.put("texteVide", texte.trim().length() < 12);
                // String.split drops trailing empty pieces, so two lines followed by a final
                // newline count as 2.
                r.put("lignes", texte.split("\n").length);
                r.put("ocr", true);
                r.put("mots", Ocr.mots(texte));
                r.put("angle", Math.round(Ocr.dernierAngle() * 10f) / 10f);
                r.put("confiance", Ocr.derniereConfiance());
            } else {
                r.put("ocr", false);
                r.put("raisonOcr", Ocr.derniereErreur().length() > 0
                        ? Ocr.derniereErreur() : "Aucun texte reconnu sur cette photo");
            }
            r.put("ocrMs", System.currentTimeMillis() - debut);
        } catch (Throwable e) {
            // On any failure only ocr:false is added, and the caller still sends the reply.
            try { r.put("ocr", false); } catch (Throwable u) { /* rien */ }
        }
    }

    void repondreErreurPhoto(String raison) {
        // The camera error path: the page gets ok:false and the reason on the same photo callback
        // a success uses.
        JSONObject o = new JSONObject();
        try {
            o.put("ok", false);
            o.put("raison", raison);
        } catch (Throwable t) { /* rien */ }
        rappeler("photo", o.toString());
    }

    void repondreGalerie(Uri uri, String role) {
        // Import runs on the calling thread before the callback is posted, and the reply is sent
        // as Photos builds it.
        rappeler("photo", photos.importer(uri, role).toString());
    }

    // ---- Licence ----
    // Vérification en fil secondaire, la réponse revient par appel de retour.

    @JavascriptInterface
    public void licence(final String adresse) {
        // Licence.etat runs on a new thread and its string result goes to the licence callback
        // unchanged.
        new Thread(new Runnable() {
            @Override public void run() {
                rappeler("licence", Licence.etat(adresse));
            }
        }).start();
    }

    // ---- SIRET ----
    // Comme la licence : vérification en fil secondaire, la réponse revient par appel
    // de retour.

    @JavascriptInterface
    public void verifierSiret(final String siret) {
        // The object from Insee.verifier is sent as JSON text on the siret callback, from a new
        // thread.
        new Thread(new Runnable() {
            @Override public void run() {
                rappeler("siret", Insee.verifier(siret).toString());
            }
        }).start();
    }

    /**
     * Identifiant fixe de cet appareil, préfixé de "CH-".
     * Préfère l'identifiant Android ; à défaut, crée 16 caractères hexadécimaux
     * aléatoires mémorisés en SharedPreferences pour rester stable entre les lancements.
     */
    @JavascriptInterface
    public String identifiantAppareil() {
        String aid = "";
        try { aid = android.provider.Settings.Secure.getString(
                act.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID); }
        catch (Throwable t) { /* rien */ }
        // ANDROID_ID is reduced to its hex characters, uppercased and cut to 16: a1b2c3d4e5f6a7b8
        // gives CH-A1B2C3D4E5F6A7B8. A null, failing or shorter id falls through to the stored
        // value below.
        String hex = aid == null ? "" : aid.replaceAll("[^0-9A-Fa-f]", "");
        hex = hex.toUpperCase();
        if (hex.length() > 16) hex = hex.substring(0, 16);
        if (hex.length() < 16) {
            try {
                android.content.SharedPreferences sp = act.getSharedPreferences("univoq-abo", 0);
                String g = sp.getString("appareilId", "");
                // A stored value is reused only if it has exactly 16 characters; otherwise a new
                // random one replaces it and is saved with apply(), which writes in the
                // background.
                if (g == null || g.length() != 16) {
                    StringBuilder sb = new StringBuilder();
                    java.util.Random r = new java.util.Random();
                    String hexa = "0123456789ABCDEF";
                    for (int i = 0; i < 16; i++) sb.append(hexa.charAt(r.nextInt(16)));
                    g = sb.toString();
                    sp.edit().putString("appareilId", g).apply();
                }
                hex = g.toUpperCase();
            } catch (Throwable t) {
                // When preferences cannot be used, a random value is returned without being
                // stored, so it is not kept for later calls.
                StringBuilder sb = new StringBuilder();
                java.util.Random r = new java.util.Random();
                for (int i = 0; i < 16; i++) sb.append("0123456789ABCDEF".charAt(r.nextInt(16)));
                hex = sb.toString();
            }
        }
        return "CH-" + hex;
    }

    @JavascriptInterface
    public boolean ouvrirUrl(String url) {
        if (url == null) return false;
        try {
            String u = url.trim();
            // Seuls les liens web (http/https) sont ouverts.
            if (!u.startsWith("https://") && !u.startsWith("http://")) return false;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(i);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // ---- Sauvegardes ----

    @JavascriptInterface
    public String etatSauvegarde() {
        try {
            return sauvegarde.etat();
        } catch (Throwable e) {
            return "{\"ok\":false}";
        }
    }

    @JavascriptInterface
    public void sauvegarderNuage(String motDePasse) {
        if (act == null) {
            toast("Application indisponible");
            return;
        }
        // The password is trimmed before the activity gets it, so " abc " becomes abc and null
        // becomes an empty string.
        act.demanderSauvegarde(motDePasse == null ? "" : motDePasse.trim());
    }

    @JavascriptInterface
    public void choisirSauvegarde(String motDePasse) {
        if (act == null) {
            toast("Application indisponible");
            return;
        }
        // Same trimming as sauvegarderNuage, then the restore is handed to the activity.
        act.demanderRestauration(motDePasse == null ? "" : motDePasse.trim());
    }

    @JavascriptInterface
    public String texteSauvegarde() {
        try {
            // Reads the data text of whatever backup Sauvegarde currently holds; an empty string
            // is returned both for that and on failure.
            return sauvegarde.texteDonnees();
        } catch (Throwable e) {
            return "";
        }
    }

    @JavascriptInterface
    public int photosSauvegarde() {
        try {
            return sauvegarde.photosLues();
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Only fusionner, in any letter case, merges; every other mode, null included, replaces. A
     * backup must already be analysed in sauvegarde or ok:false is returned, and the result always
     * goes to the restauration callback from the background thread.
     */
    @JavascriptInterface
    public void appliquerSauvegarde(final String mode) {
        new Thread(new Runnable() {
            @Override public void run() {
                JSONObject r = new JSONObject();
                try {
                    boolean remplacer = !"fusionner".equalsIgnoreCase(mode);
                    if (!sauvegarde.analysee()) {
                        r.put("ok", false).put("raison", "Aucune sauvegarde analysee");
                    } else if (remplacer) {
                        // Replace order: the current Depot content is saved as a local copy first,
                        // then photos are applied, then the backup's data overwrites the Depot, so
                        // the previous state is kept in a local copy even if the final write
                        // fails.
                        String avant = depot.charger();
                        sauvegarde.copieLocale(avant, VERSION);
                        int photos = sauvegarde.appliquerPhotos(true);
                        boolean ok = depot.enregistrer(sauvegarde.texteDonnees());
                        r.put("ok", ok).put("mode", "remplacer")
                                .put("photos", photos)
                                .put("raison", ok ? "" : "Ecriture impossible dans la base locale");
                    } else {
                        // Merge leaves the Depot as it is: photos are applied with false and the
                        // backup's data text is returned in donnees.
                        int photos = sauvegarde.appliquerPhotos(false);
                        r.put("ok", true).put("mode", "fusionner").put("photos", photos)
                                .put("donnees", sauvegarde.texteDonnees());
                    }
                } catch (Throwable e) {
                    try {
                        r.put("ok", false).put("raison", String.valueOf(e.getMessage()));
                    } catch (Throwable ignored) {
                        // Réponse minimale impossible à construire.
                    }
                }
                repondreRestauration(r.toString());
            }
        }).start();
    }

    @JavascriptInterface
    public String copiesLocales() {
        try {
            return sauvegarde.listerCopies();
        } catch (Throwable e) {
            return "[]";
        }
    }

    /**
     * Synchronous replace from a local copy: the archive must exist and its canonical path must
     * begin with the canonical copies folder path, so a path with .. that resolves outside that
     * folder is refused.
     */
    @JavascriptInterface
    public String restaurerCopie(String chemin) {
        try {
            File archive = new File(chemin);
            if (!archive.exists()) return "{\"ok\":false,\"raison\":\"Copie introuvable\"}";
            String racine = sauvegarde.dossierCopies().getCanonicalPath();
            if (!archive.getCanonicalPath().startsWith(racine)) {
                return "{\"ok\":false,\"raison\":\"Chemin refuse\"}";
            }
            // The summary must contain "ok":true, checked as a plain substring; otherwise its text
            // is returned as is. After that, the same copy, photos, write order as
            // appliquerSauvegarde follows.
            String resume = sauvegarde.resumer(archive, "", VERSION);
            if (resume.indexOf("\"ok\":true") < 0) return resume;
            String avant = depot.charger();
            sauvegarde.copieLocale(avant, VERSION);
            int photos = sauvegarde.appliquerPhotos(true);
            boolean ok = depot.enregistrer(sauvegarde.texteDonnees());
            // JSON is built by hand; the raison values here are fixed strings, while the exception
            // text in the catch goes through Sauvegarde.echapper.
            return "{\"ok\":" + ok + ",\"mode\":\"remplacer\",\"photos\":" + photos
                    + ",\"raison\":\"" + (ok ? "" : "Ecriture impossible") + "\"}";
        } catch (Throwable e) {
            return "{\"ok\":false,\"raison\":\""
                    + Sauvegarde.echapper(String.valueOf(e.getMessage())) + "\"}";
        }
    }

    // ---- Géolocalisation / cartes ----

    @JavascriptInterface
    public void position() {
        if (act == null) {
            toast("Application indisponible");
            return;
        }
        // Location is requested by the activity; repondrePosition is the method that delivers a
        // result to the page's position callback.
        act.demanderPosition();
    }

    @JavascriptInterface
    public boolean ouvrirCarte(double lat, double lon, String libelle) {
        // Locale.US forces a dot as decimal separator, where a French locale would give a comma:
        // 48.8566 and 2.3522 give 48.856600,2.352200.
        String coordonnees = String.format(Locale.US, "%.6f,%.6f", lat, lon);
        try {
            // The geo URI repeats the coordinates as the query with the encoded label in brackets,
            // for example geo:48.856600,2.352200?q=48.856600,2.352200(Chantier).
            String cible = "geo:" + coordonnees + "?q=" + coordonnees
                    + "(" + Uri.encode(libelle == null ? "" : libelle) + ")";
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(cible));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(i);
            return true;
        } catch (Throwable e) {
            // Solution de repli quand aucune application cartographique
            // n'écoute le schéma geo:.
            return ouvrirUrl("https://www.google.com/maps/search/?api=1&query="
                    + coordonnees);
        }
    }

    @JavascriptInterface
    public boolean ouvrirAdresse(String adresse) {
        if (adresse == null) return false;
        try {
            String cible = adresse.trim();
            // The scheme is the text before the first colon, lowercased; with no colon it is empty
            // and the address is refused. TEL:0102 passes as tel, while file: or javascript:
            // addresses return false.
            String schema = cible.contains(":")
                    ? cible.substring(0, cible.indexOf(':')).toLowerCase()
                    : "";
            boolean autorise = schema.equals("http")
                    || schema.equals("https")
                    || schema.equals("mailto")
                    || schema.equals("sms")
                    || schema.equals("smsto")
                    || schema.equals("tel")
                    || schema.equals("geo")
                    || schema.equals("whatsapp")
                    || schema.equals("market");
            if (!autorise || cible.startsWith("//")) return false;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(cible));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(i);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Gives native callers the same Sauvegarde instance the page's calls work on, so both sides
     * see one backup state.
     */
    public Sauvegarde sauvegardeNative() {
        return sauvegarde;
    }

    /**
     * Current Depot data for native callers, with {} on any failure.
     */
    public String donneesPourSauvegarde() {
        try {
            return depot.charger();
        } catch (Throwable e) {
            return "{}";
        }
    }

    /**
     * Public callback entry points: each posts its result text to the UnivoqCallback function of
     * that name through rappeler.
     */
    public void repondreSauvegarde(String resultat) {
        rappeler("sauvegarde", resultat);
    }

    public void repondrePosition(String resultat) {
        rappeler("position", resultat);
    }

    public void repondreSauvegardeLue(String resultat) {
        rappeler("sauvegardeLue", resultat);
    }

    public void repondreRestauration(String resultat) {
        rappeler("restauration", resultat);
    }

    @JavascriptInterface
    public void vibrate(int millis) {
        // Sans permission VIBRATE, l'appel lève SecurityException : avalée ici pour
        // ne jamais remonter dans le fil WebView.
        try {
            Vibrator v = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                // Duration is clamped to 10..80 ms: 5 becomes 10, 200 becomes 80, 50 stays 50.
                v.vibrate(Math.max(10, Math.min(80, millis)));
            }
        } catch (Throwable t) {
            // pas de permission ou appareil sans vibreur : on ignore
        }
    }

    @JavascriptInterface
    public void toast(final String message) {
        // Posts to the UI thread, so bridge calls and background threads can both use it; a null
        // message shows an empty toast.
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                android.widget.Toast.makeText(act, message == null ? "" : message,
                        android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static String nettoyer(String nom) {
        // Remplace les caractères interdits dans un nom de fichier et limite à 90 caractères.
        String n = nom.replaceAll("[\\\\/:*?\"<>|]", "-").trim();
        // Example: Devis: A/B.pdf becomes Devis- A-B.pdf. A name that ends up empty, such as
        // spaces only, becomes document with no extension.
        if (n.isEmpty()) n = "document";
        return n.length() > 90 ? n.substring(0, 90) : n;
    }

    @JavascriptInterface
    public String version() {
        return VERSION;
    }
}

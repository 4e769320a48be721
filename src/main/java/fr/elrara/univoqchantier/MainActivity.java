/*
 * Hosts the bundled web application in a full-screen WebView and exposes a Pont object to its
 * JavaScript. Native work requested through that bridge (camera, gallery, invoice import,
 * location, backup and restore) either starts a system activity or runs on a new thread, and each
 * outcome goes back to the page through a matching Pont "repondre" method. Request codes tie each
 * startActivityForResult call to its branch in onActivityResult. Fields carry state from a request
 * to its result, so a second request of the same kind made before the first returns overwrites
 * that state. Lifecycle hooks let the page save on pause, react on resume and handle the back
 * button.
 */
package fr.elrara.univoqchantier;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Activite unique : charge l'interface, branche le pont JavaScript, ouvre les liens
 * externes dans une autre application, et relaie photos, factures, position et
 * sauvegardes entre l'application web et Android.
 */
public class MainActivity extends Activity {

    /**
     * Request codes passed to startActivityForResult or requestPermissions and matched again in
     * onActivityResult or onRequestPermissionsResult; each must differ from the others and from
     * the Photos codes.
     */
    public static final int DEMANDE_FICHIER = 4103;
    public static final int DEMANDE_FACTURE = 4104;
    public static final int DEMANDE_RESTAURATION = 4106;
    public static final int DEMANDE_SAUVEGARDE = 4105;
    public static final int DEMANDE_POSITION = 4107;
    private WebView web;
    /**
     * Callback of the page's pending file input; it must receive exactly one value (a Uri array,
     * or null on cancel) before it is dropped.
     */
    private ValueCallback<Uri[]> choixFichier;
    private Pont pont;
    /**
     * Target file of the running camera capture, kept until onActivityResult so a failed or empty
     * shot can be deleted there.
     */
    private File photoEnCours;
    /**
     * Prefix chosen by the last camera or gallery request and passed back to the bridge with the
     * result.
     */
    private String prefixeEnCours = "photo";
    /**
     * Temporary archive built by demanderSauvegarde, waiting for the user to pick a destination;
     * it is cleared as soon as the result arrives.
     */
    private File fichierASauver;
    /**
     * Password given to demanderRestauration and used later by finirRestauration, once the user
     * has picked a file; never null.
     */
    private String motDePasseEnAttente = "";
    /**
     * Shared by the location listener and the timeout, which both run on the main looper:
     * whichever sets it first answers, and the other does nothing.
     */
    private boolean positionServie;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Barres systeme aux couleurs de l'application
        getWindow().setStatusBarColor(Color.parseColor("#10231B"));
        getWindow().setNavigationBarColor(Color.parseColor("#10231B"));

        FrameLayout racine = new FrameLayout(this);
        racine.setBackgroundColor(Color.parseColor("#F2F5F2"));

        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#F2F5F2"));
        web.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // JavaScript and DOM storage are required by the bundled page; file and content access let
        // it reach local and picked documents.
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        // Une seule colonne qui tient dans le telephone quelle que soit l'orientation
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setSupportZoom(false);
        // Fixed text zoom keeps the layout independent of the system font scale.
        s.setTextZoom(100);
        s.setDefaultTextEncodingName("utf-8");
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        pont = new Pont(this, web);
        // The bridge object is visible to the page as window.UnivoqAndroid.
        web.addJavascriptInterface(pont, "UnivoqAndroid");

        // Both overloads route through ouvrirExterne, because older WebView versions call only the
        // String variant.
        WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return ouvrirExterne(request.getUrl().toString());
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return ouvrirExterne(url);
            }
        };
        web.setWebViewClient(client);

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A new file input replaces a pending one; the old callback is answered with null
                // (cancel) first, so that page request does not stay open.
                if (choixFichier != null) { choixFichier.onReceiveValue(null); choixFichier = null; }
                choixFichier = callback;
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"});
                    startActivityForResult(Intent.createChooser(intent, "Choisir un document"), DEMANDE_FICHIER);
                    return true;
                } catch (Throwable t) {
                    // Returning false tells the WebView that no chooser was shown; the callback is
                    // dropped so onActivityResult will not answer it later.
                    choixFichier = null;
                    Toast.makeText(MainActivity.this, "Aucune application de fichiers", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            // Returning true swallows every console message instead of letting the WebView log it.
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) { return true; }
        });

        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.loadUrl("file:///android_asset/index.html");

        racine.addView(web);
        setContentView(racine);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (web != null) {
            try {
                // The page is asked to save before the WebView pauses; evaluateJavascript is
                // asynchronous, and its result is ignored.
                web.evaluateJavascript("window.__sauverMaintenant ? window.__sauverMaintenant() : null", null);
            } catch (Throwable t) { /* pas d'application chargee : rien a sauver */ }
            web.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
        // Au retour dans l'application, verifier la licence
        if (web != null) {
            try {
                web.evaluateJavascript("window.__verifierLicenceAuRetour ? window.__verifierLicenceAuRetour() : null", null);
            } catch (Throwable t) {}
        }
    }

    @Override
    protected void onDestroy() {
        // The field is nulled after destroy, so the null checks in the lifecycle and back handlers
        // skip a destroyed WebView.
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }

    // --- Photos ---

    public void lancerAppareilPhoto(File fichier, String prefixe) {
        // The file and prefix are recorded before launch, because onActivityResult receives only
        // the request code and has to find them again here.
        photoEnCours = fichier;
        prefixeEnCours = prefixe;
        try {
            Photos p = new Photos(this);
            Intent intent = p.intentionAppareil(fichier);
            // With no camera app, the error is reported at once and no activity is started, so
            // photoEnCours stays set until the next request.
            if (intent.resolveActivity(getPackageManager()) == null) {
                pont.repondreErreurPhoto("Aucune application appareil photo sur ce t\u00e9l\u00e9phone");
                return;
            }
            // Photos.DEMANDE_APPAREIL and Photos.DEMANDE_GALERIE must stay distinct from the
            // DEMANDE_ constants above.
            startActivityForResult(intent, Photos.DEMANDE_APPAREIL);
        } catch (Throwable t) {
            pont.repondreErreurPhoto("Appareil photo indisponible");
        }
    }


    /** Choisit une facture (PDF ou image) avec le gestionnaire de fichiers. */
    public void choisirFacture() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES,
                    new String[]{"application/pdf", "image/*"});
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(Intent.createChooser(intent, "Choisir la facture"), DEMANDE_FACTURE);
        } catch (Throwable t) {
            Toast.makeText(this, "Aucune application de fichiers sur ce t\u00e9l\u00e9phone",
                    Toast.LENGTH_SHORT).show();
            // A failed launch is answered like a cancelled choice (null), so the page is never
            // left waiting.
            pont.repondreFacture(null);
        }
    }

    /**
     * Reads the display name from the content resolver and falls back to the URI's last path
     * segment, or "" when it has none. The provider's name column itself may still yield null, and
     * callers check for that.
     */
    private String nomDuDocument(Uri uri) {
        try {
            android.database.Cursor c = getContentResolver().query(uri, null, null, null, null);
            if (c != null) {
                try {
                    int col = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    if (c.moveToFirst() && col >= 0) return c.getString(col);
                } finally { c.close(); }
            }
        } catch (Throwable ignore) {}
        String chemin = uri.getLastPathSegment();
        return chemin == null ? "" : chemin;
    }

    /**
     * Toasts need the UI thread; this lets the worker thread in lireFacture show progress.
     */
    private void dire(final String message) {
        runOnUiThread(new Runnable() { public void run() {
            try { Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show(); }
            catch (Throwable ignore) {}
        }});
    }

    /**
     * Runs on a new thread and calls pont.repondreFacture exactly once, from that thread, with
     * either the import result or an error object.
     */
    private void lireFacture(final Uri uri, final String nom) {
        new Thread(new Runnable() { public void run() {
            JSONObject r;
            try {
                // The choice goes by the lowercased name's extension only: "Facture.JPG" becomes
                // "facture.jpg" and takes the photo path; a PDF, or a name with no extension, goes
                // to Facture.
                String n = nom == null ? "" : nom.toLowerCase();
                boolean photo = n.endsWith(".jpg") || n.endsWith(".jpeg")
                        || n.endsWith(".png") || n.endsWith(".webp") || n.endsWith(".heic");
                if (photo) {
                    Photos ph = new Photos(MainActivity.this);
                    JSONObject p = ph.importer(uri, "facture");
                    r = new JSONObject();
                    r.put("ok", p.optBoolean("ok", false));
                    if (!p.optBoolean("ok", false)) r.put("raison", p.optString("raison", "Photo illisible"));
                    r.put("type", "image");
                    r.put("nom", (nom == null || nom.isEmpty()) ? "Photo de facture" : nom);
                    r.put("texte", "");
                    r.put("texteVide", true);
                    r.put("fichier", p.optString("fichier", ""));
                    r.put("min", p.optString("min", ""));
                    r.put("taille", p.optString("taille", ""));
                    if (p.optBoolean("ok", false)) {
                        // Lecture du texte de la facture sur l'appareil
                        dire("Lecture du texte de la photo en cours\u2026");
                        long t0 = System.currentTimeMillis();
                        Ocr ocr = new Ocr(MainActivity.this);
                        String txt = ocr.lireFichier(new File(getFilesDir(), p.optString("fichier", "")));
                        if (txt != null && txt.trim().length() > 0) {
                            r.put("texte", txt);
                            // Recognised text shorter than 12 non-blank-edge characters is still
                            // returned but flagged as empty: "TOTAL 12,50" (11 chars) gives
                            // texteVide true.
                            r.put("texteVide", txt.trim().length() < 12);
                            r.put("lignes", txt.split("\n").length);
                            r.put("ocr", true);
                            r.put("mots", Ocr.mots(txt));
                            r.put("montants", Ocr.montants(txt));
                            r.put("feuille", Ocr.feuilleRecadree());
                        } else {
                            r.put("ocr", false);
                            // Uses the OCR's own last error when it has one, otherwise a generic
                            // reason.
                            r.put("raisonOcr", Ocr.derniereErreur().length() > 0
                                    ? Ocr.derniereErreur() : "Aucun texte reconnu sur la photo");
                        }
                        r.put("ocrMs", System.currentTimeMillis() - t0);
                    }
                } else {
                    // Anything not recognised as an image, PDFs included, is left to
                    // Facture.importerDepuisUri.
                    r = new Facture(MainActivity.this).importerDepuisUri(uri, nom);
                }
            } catch (Throwable t) {
                // Any failure, OCR included, becomes an ok:false object that carries the exception
                // message.
                r = new JSONObject();
                try {
                    r.put("ok", false);
                    r.put("raison", "Lecture impossible : " + t.getMessage());
                } catch (Throwable ig) {}
            }
            pont.repondreFacture(r);
        }}).start();
    }

    /**
     * Only the prefix is stored; the gallery returns a content URI, which onActivityResult hands
     * directly to the bridge.
     */
    public void lancerGalerie(String prefixe) {
        prefixeEnCours = prefixe;
        try {
            Photos p = new Photos(this);
            startActivityForResult(p.intentionGalerie(), Photos.DEMANDE_GALERIE);
        } catch (Throwable t) {
            pont.repondreErreurPhoto("Galerie indisponible");
        }
    }

    // --- Position ---

    public void demanderPosition() {
        // Below API 23, permissions are granted at install; from 23 on, either fine or coarse
        // location is enough. Otherwise the request is asynchronous, and the answer comes through
        // onRequestPermissionsResult.
        boolean deja = Build.VERSION.SDK_INT < 23
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!deja) {
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, DEMANDE_POSITION);
            return;
        }
        releverPosition();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == DEMANDE_POSITION) {
            boolean ok = false;
            // One granted permission is enough (coarse alone works); an empty grantResults array,
            // as on an interrupted request, counts as refused.
            for (int r : grantResults) if (r == PackageManager.PERMISSION_GRANTED) ok = true;
            if (ok) releverPosition();
            else pont.repondrePosition("{\"ok\":false,\"raison\":\"Position refusee : autorisez la localisation pour cette application\"}");
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Answers the bridge once per call, through publierPosition or an error string. It first tries
     * a recent cached fix, and failing that listens for a fresh one under a timeout.
     */
    @SuppressLint("MissingPermission")
    private void releverPosition() {
        LocationManager lm;
        try { lm = (LocationManager) getSystemService(LOCATION_SERVICE); }
        catch (Throwable t) { lm = null; }
        if (lm == null) {
            pont.repondrePosition("{\"ok\":false,\"raison\":\"Position indisponible sur ce telephone\"}");
            return;
        }
        final LocationManager gestion = lm;
        // Position en cache d'abord (valable quelques minutes)
        String[] fournisseurs = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        Location meilleure = null;
        for (String f : fournisseurs) {
            try {
                Location l = gestion.getLastKnownLocation(f);
                // Keeps the newest cached fix across the GPS, network and passive providers;
                // providers that throw or have no fix are skipped.
                if (l != null && (meilleure == null || l.getTime() > meilleure.getTime())) meilleure = l;
            } catch (Throwable ignore) {}
        }
        // A cached fix younger than 600000 ms (10 minutes) is answered at once: a fix 4 minutes
        // old is published without listening.
        if (meilleure != null && (System.currentTimeMillis() - meilleure.getTime()) < 10 * 60 * 1000L) {
            publierPosition(meilleure);
            return;
        }
        // Sinon on demande une mesure fraiche ; au premier resultat on repond
        positionServie = false;
        // The older cached fix, even past 10 minutes, is kept as a fallback for the timeout.
        final Location secours = meilleure;
        final LocationListener ecoute = new LocationListener() {
            public void onLocationChanged(Location loc) {
                // Once answered, later fixes are ignored; the listener unregisters itself.
                if (positionServie || loc == null) return;
                positionServie = true;
                try { gestion.removeUpdates(this); } catch (Throwable ignore) {}
                publierPosition(loc);
            }
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {}
        };
        // The timeout is 20000 ms when a provider is listening, else 1500 ms. With GPS and network
        // both off and a 15-minute-old cached fix, that fix is published after 1.5 s with fraiche
        // false.
        boolean enEcoute = false;
        try {
            if (gestion.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Updates are delivered on the main looper, the same thread as the timeout, so the
                // positionServie check and set cannot interleave.
                gestion.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, ecoute, Looper.getMainLooper());
                enEcoute = true;
            }
            if (gestion.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                gestion.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, ecoute, Looper.getMainLooper());
                enEcoute = true;
            }
        } catch (Throwable t) {}
        // Delai : au bout de quelques secondes on se contente de la position froide si elle existe
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                // If a fix already arrived, the timeout does nothing; otherwise it stops listening
                // and answers with the fallback or an error.
                if (positionServie) return;
                positionServie = true;
                try { gestion.removeUpdates(ecoute); } catch (Throwable ignore) {}
                if (secours != null) publierPosition(secours);
                else pont.repondrePosition("{\"ok\":false,\"raison\":\"Aucune position obtenue : activez la localisation du telephone ou sortez a l'air libre\"}");
            }
        }, enEcoute ? 20000 : 1500);
    }

    /**
     * Builds the JSON answer for the page; any failure while building it becomes an ok:false
     * answer.
     */
    private void publierPosition(Location loc) {
        try {
            JSONObject j = new JSONObject();
            j.put("ok", true);
            j.put("lat", loc.getLatitude());
            j.put("lon", loc.getLongitude());
            // Accuracy is rounded to whole metres; 0 stands for "unknown" when the fix has none.
            j.put("precision", loc.hasAccuracy() ? Math.round(loc.getAccuracy()) : 0);
            j.put("heure", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.FRANCE)
                    .format(new java.util.Date(loc.getTime())));
            // "Fresh" means under 120000 ms old: a fix 90 s old is fresh, one 3 minutes old is
            // not.
            j.put("fraiche", (System.currentTimeMillis() - loc.getTime()) < 2 * 60 * 1000L);
            if (loc.hasAltitude()) j.put("altitude", Math.round(loc.getAltitude()));
            pont.repondrePosition(j.toString());
        } catch (Throwable t) {
            pont.repondrePosition("{\"ok\":false,\"raison\":\"Position illisible\"}");
        }
    }

    // --- Sauvegarde ---

    public Sauvegarde sauvegarde() { return pont.sauvegardeNative(); }

    /**
     * Builds the encrypted archive on a worker thread, then switches to the UI thread to ask where
     * to store it. The answer reaches the page later, through finirSauvegarde or a failure
     * response.
     */
    public void demanderSauvegarde(final String motDePasse) {
        final Sauvegarde sauvegardeCourante = sauvegarde();
        Toast.makeText(this, "Preparation de la sauvegarde...", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() { @Override public void run() {
            try {
                String payload = pont.donneesPourSauvegarde();
                File fsav = sauvegardeCourante.fabriquer(payload, Pont.VERSION, motDePasse);
                // Stored before the picker opens, so onActivityResult can find the file to write.
                fichierASauver = fsav;
                runOnUiThread(new Runnable() { @Override public void run() {
                    choisirOuEnregistrer(fsav);
                }});
            } catch (Throwable t) {
                String raison = "Sauvegarde impossible : " + t.getMessage();
                pont.repondreSauvegarde("{\"ok\":false,\"raison\":" + JSONObject.quote(raison) + "}");
            }
        }}).start();
    }

    /**
     * Asks the user for a destination through the system document creator, with a timestamped
     * default name; the write happens in finirSauvegarde.
     */
    private void choisirOuEnregistrer(File fsav) {
        try {
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(Sauvegarde.MIME);
            i.putExtra(Intent.EXTRA_TITLE, "univoq-chantier-" + Sauvegarde.horodatage() + Sauvegarde.EXT);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(i, DEMANDE_SAUVEGARDE);
        } catch (Throwable t) {
            pont.repondreSauvegarde("{\"ok\":false,\"raison\":\"Aucune application de fichiers sur ce telephone\"}");
        }
    }

    /**
     * Only opens the picker; the chosen file is read and checked in finirRestauration.
     */
    public void demanderRestauration(String motDePasse) {
        motDePasseEnAttente = motDePasse == null ? "" : motDePasse;
        try {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(Intent.createChooser(i, "Choisir la sauvegarde"), DEMANDE_RESTAURATION);
        } catch (Throwable t) {
            pont.repondreSauvegardeLue("{\"ok\":false,\"raison\":\"Aucune application de fichiers sur ce telephone\"}");
        }
    }

    /**
     * Maps the destination's authority to a readable place name by substring, in order, so the
     * first match wins. "com.android.externalstorage.documents" matches none of the earlier tests
     * and gives "la memoire du telephone".
     */
    private String fournisseur(Uri uri) {
        String a = (uri == null || uri.getAuthority() == null) ? "" : uri.getAuthority().toLowerCase();
        if (a.contains("docs")) return "Google Drive";
        if (a.contains("skydrive") || a.contains("onedrive") || a.contains("microsoft")) return "OneDrive";
        if (a.contains("dropbox")) return "Dropbox";
        if (a.contains("pcloud")) return "pCloud";
        if (a.contains("downloads") || a.contains("media")) return "le dossier Documents du telephone";
        if (a.contains("externalstorage")) return "la memoire du telephone";
        try {
            // Otherwise the authority, up to any ':', is tried as a package name, so the owning
            // app's label is shown; an unknown package gives a generic phrase.
            android.content.pm.ApplicationInfo ai = getPackageManager().getApplicationInfo(a.split(":")[0], 0);
            return String.valueOf(getPackageManager().getApplicationLabel(ai));
        } catch (Throwable t) {
            return "l'espace choisi";
        }
    }

    /**
     * Copies the local archive into the chosen document; a null stream from the resolver becomes
     * an exception so the caller reports it.
     */
    private void ecrireVersUri(File fsav, Uri dest) throws Exception {
        java.io.OutputStream os = getContentResolver().openOutputStream(dest);
        if (os == null) throw new Exception("ecriture refusee");
        FileInputStream fis = new FileInputStream(fsav);
        try {
            Sauvegarde.copier(fis, os);
            os.flush();
        } finally {
            fis.close();
            os.close();
        }
    }

    /**
     * Mirror of ecrireVersUri: copies the picked document into a local file for reading.
     */
    private void copierDepuisUri(Uri src, File dest) throws Exception {
        InputStream is = getContentResolver().openInputStream(src);
        if (is == null) throw new Exception("lecture refusee");
        FileOutputStream fos = new FileOutputStream(dest);
        try {
            Sauvegarde.copier(is, fos);
            fos.flush();
        } finally {
            is.close();
            fos.close();
        }
    }

    /**
     * Writes the archive to the chosen document on a worker thread. It records where the archive
     * went, keeps a local copy, then answers the page with provider, name, size in bytes and
     * readable size.
     */
    private void finirSauvegarde(final Uri dest, final File fsav) {
        // Computed on the calling thread, before the worker starts.
        final String nomFournisseur = fournisseur(dest);
        new Thread(new Runnable() { @Override public void run() {
            String reponse;
            try {
                ecrireVersUri(fsav, dest);
                long octets = fsav.length();
                String nom = nomDuDocument(dest);
                if (nom == null || nom.isEmpty()) nom = fsav.getName();
                Sauvegarde s = sauvegarde();
                s.noter(nomFournisseur, octets, nom);
                // The local copy is made from a fresh export of the data, not from the encrypted
                // archive file.
                s.copieLocale(pont.donneesPourSauvegarde(), Pont.VERSION);
                reponse = "{\"ok\":true,"
                        + "\"fournisseur\":" + JSONObject.quote(nomFournisseur) + ","
                        + "\"nom\":" + JSONObject.quote(nom) + ","
                        + "\"octets\":" + octets + ","
                        + "\"taille\":" + JSONObject.quote(Sauvegarde.tailleLisible(octets)) + "}";
            } catch (Throwable t) {
                reponse = "{\"ok\":false,\"raison\":" + JSONObject.quote("Ecriture impossible : " + t.getMessage()) + "}";
            }
            // The temporary archive is deleted whether the write succeeded or failed.
            fsav.delete();
            pont.repondreSauvegarde(reponse);
        }}).start();
    }

    /**
     * Copies the picked file to the cache, then asks Sauvegarde to check and summarise it with the
     * stored password; the summary goes back to the page.
     */
    private void finirRestauration(final Uri src) {
        new Thread(new Runnable() { @Override public void run() {
            String reponse;
            try {
                // The same cache file name is used each time, so a new restore overwrites the
                // previous copy.
                File tmp = new File(getCacheDir(), "recue" + Sauvegarde.EXT);
                copierDepuisUri(src, tmp);
                reponse = sauvegarde().resumer(tmp, motDePasseEnAttente, Pont.VERSION);
                // On success the closing brace is cut off and the document name appended, which
                // relies on the summary ending with "}": {"ok":true,"n":3} becomes
                // {"ok":true,"n":3,"nom":"x"}.
                if (reponse.indexOf("\"ok\":true") >= 0) {
                    String nom = nomDuDocument(src);
                    reponse = reponse.substring(0, reponse.length() - 1)
                            + ",\"nom\":" + JSONObject.quote(nom == null ? "" : nom) + "}";
                }
            } catch (Throwable t) {
                reponse = "{\"ok\":false,\"raison\":" + JSONObject.quote("Lecture impossible : " + t.getMessage()) + "}";
            }
            pont.repondreSauvegardeLue(reponse);
        }}).start();
    }

    /**
     * Routes each result to its feature by request code; every branch answers the bridge, on
     * success or on cancel, except the file chooser when no callback is pending.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Photos.DEMANDE_APPAREIL) {
            // A capture counts only if the file exists and is non-empty; an empty or partial file
            // is deleted, and the result is reported as cancelled.
            if (resultCode == RESULT_OK && photoEnCours != null && photoEnCours.exists() && photoEnCours.length() > 0) {
                pont.repondrePhoto(photoEnCours, prefixeEnCours);
            } else {
                if (photoEnCours != null && photoEnCours.exists()) photoEnCours.delete();
                pont.repondreErreurPhoto("Prise de vue annul\u00e9e");
            }
            photoEnCours = null;
        } else if (requestCode == DEMANDE_SAUVEGARDE) {
            // The field is cleared before use, so a later result cannot reuse an already handled
            // archive.
            File fsav = fichierASauver;
            fichierASauver = null;
            if (resultCode == RESULT_OK && data != null && data.getData() != null && fsav != null) {
                finirSauvegarde(data.getData(), fsav);
            } else {
                if (fsav != null) fsav.delete();
                pont.repondreSauvegarde("{\"ok\":false,\"raison\":\"Sauvegarde annulee\"}");
            }
        } else if (requestCode == DEMANDE_RESTAURATION) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                finirRestauration(data.getData());
            } else {
                pont.repondreSauvegardeLue("{\"ok\":false,\"raison\":\"Choix annule\"}");
            }
        } else if (requestCode == DEMANDE_FACTURE) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                lireFacture(data.getData(), nomDuDocument(data.getData()));
            } else {
                pont.repondreFacture(null);
            }
        } else if (requestCode == DEMANDE_FICHIER) {
            // A cancel or an empty result is answered with null, as the page's file input expects.
            if (choixFichier != null) {
                Uri[] resultats = null;
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    resultats = new Uri[]{data.getData()};
                }
                choixFichier.onReceiveValue(resultats);
                choixFichier = null;
            }
        } else if (requestCode == Photos.DEMANDE_GALERIE) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                // The gallery URI goes as-is to the bridge, with the prefix saved by
                // lancerGalerie.
                pont.repondreGalerie(data.getData(), prefixeEnCours);
            } else {
                pont.repondreErreurPhoto("Aucune photo choisie");
            }
        }
    }

    /**
     * Returning false lets the WebView load the URL itself; true means the link was handed to
     * another app.
     */
    private boolean ouvrirExterne(String url) {
        if (url == null) return false;
        if (url.startsWith("file://") || url.startsWith("about:") || url.startsWith("data:") || url.startsWith("blob:")) {
            return false; // on laisse le WebView charger l'application elle-meme
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Throwable t) {
            Toast.makeText(this, "Aucune application pour ouvrir ce lien", Toast.LENGTH_SHORT).show();
        }
        // Even when no app can open the link, it is reported as handled, so the WebView never
        // navigates away from the bundled page.
        return true;
    }

    /**
     * The page decides through window.__onAndroidBack; the answer arrives asynchronously, so the
     * activity closes only inside the callback.
     */
    @Override
    public void onBackPressed() {
        if (web == null) { super.onBackPressed(); return; }
        // L'application web decide si elle traite le retour
        web.evaluateJavascript("window.__onAndroidBack ? window.__onAndroidBack() : false",
            new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // The result arrives as a JSON-encoded string, so only a literal true keeps
                    // the app open; false, null or a missing handler closes it.
                    if (!"true".equals(value)) {
                        finish();   // retour non traite : fermeture de l'app
                    }
                }
            });
    }
}

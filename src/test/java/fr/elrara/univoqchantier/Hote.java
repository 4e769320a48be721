/*
 * Starts MainActivity under Robolectric as a phone would, then finds the WebView and the Pont
 * object the page calls. It gives the tests ways to play the phone's side: wait for the script
 * that answers the page, answer activities started for a result or a permission request, and write
 * app files. Static helpers register a camera app and start the local servers in a separate JVM.
 * The lifecycle controller is kept so tests can pause and resume the same activity.
 */
package fr.elrara.univoqchantier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;

/** MainActivity demarree comme sur un telephone, et le pont tel que la page l'atteint. */
class Hote {
    /**
     * Kept to drive the lifecycle later, such as pause and resume.
     */
    final ActivityController<MainActivity> controleur;
    final MainActivity act;
    final WebView web;
    final Pont pont;
    /** Dernier script vu, pour ne prendre que les suivants. */
    private String vu;

    Hote() {
        controleur = Robolectric.buildActivity(MainActivity.class).setup();
        act = controleur.get();
        // The WebView is found by position: the first child of the first view under the content
        // root, so it depends on the activity's view tree keeping that order.
        ViewGroup racine = (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) racine.getChildAt(0);
        // The bridge is taken under the name the page uses, "UnivoqAndroid", so tests call the
        // same object the page would.
        pont = (Pont) shadowOf(web).getJavascriptInterface("UnivoqAndroid");
    }

    /**
     * Shadow of the WebView, giving the last loaded URL, the last evaluated script and its
     * callback, and the clients.
     */
    ShadowWebView ombre() { return shadowOf(web); }

    /** Attend la reponse UnivoqCallback.nom(...) envoyee a la page et la rend en objet. */
    JSONObject reponse(String nom) throws Exception {
        String debut = "window.UnivoqCallback." + nom + "(";
        // The wait lasts up to 90 seconds: each turn runs pending main-thread tasks, then sleeps
        // 20 ms so background threads can post their answer.
        long fin = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = ombre().getLastEvaluatedJavascript();
            // A script that is the very object last returned is skipped, so one answer is never
            // taken twice; otherwise the callback's name is searched for.
            int i = js == null || js == vu ? -1 : js.indexOf(debut);
            if (i >= 0) {
                vu = js;
                // The argument is the text between the opening parenthesis and the final
                // character, taken to be the closing one. For
                // window.UnivoqCallback.position("{\"ok\":true}") it is the quoted literal
                // "{\"ok\":true}".
                String arg = js.substring(i + debut.length(), js.length() - 1);
                // Wrapping the literal in brackets lets JSONArray unquote it; the unquoted text is
                // then parsed as the result object.
                return new JSONObject(new JSONArray("[" + arg + "]").getString(0));
            }
            Thread.sleep(20);
        }
        // No matching script within the time limit fails the test, naming the callback.
        throw new AssertionError("pas de reponse " + nom);
    }

    /** Repond a la prochaine activite lancee pour un resultat (lancee parfois apres un travail de fond). */
    ShadowActivity.IntentForResult repondre(int resultat, File choisi) throws InterruptedException {
        ShadowActivity.IntentForResult demande = shadowOf(act).getNextStartedActivityForResult();
        // The request may be started after background work, so polling goes on for up to 1500
        // turns of 20 ms, about 30 seconds, running main-thread tasks between checks.
        for (int i = 0; demande == null && i < 1500; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            demande = shadowOf(act).getNextStartedActivityForResult();
        }
        // A chosen file is returned as a file URI in the result data; with no file, the result
        // carries no data.
        Intent donnees = choisi == null ? null : new Intent().setData(Uri.fromFile(choisi));
        // If no request appeared in the time allowed, demande is null here and the test stops with
        // an exception.
        shadowOf(act).receiveResult(demande.intent, resultat, donnees);
        return demande;
    }

    /** Repond a la demande de permission comme Android : par le resultat de son activite. */
    void permission(boolean accorde) {
        // Takes the permission request the activity started, which names the permissions it asks
        // for.
        Intent demande = shadowOf(act).getNextStartedActivityForResult().intent;
        String[] noms = demande.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // On approval, the permissions are granted in the shadow app first, so later permission
        // checks see them.
        if (accorde) shadowOf(act.getApplication()).grantPermissions(noms);
        int[] resultats = new int[noms.length];
        // One result per requested name, all granted or all denied.
        Arrays.fill(resultats, accorde ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(act).receiveResult(demande, OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, noms)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, resultats));
    }

    /** Ecrit un fichier de l'application (sous filesDir), dossiers compris. */
    File fichier(String chemin, String contenu) throws IOException {
        File f = new File(act.getFilesDir(), chemin);
        // Missing parent folders are created, so a path such as "documents/pv.pdf" works on a
        // fresh filesDir.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), contenu.getBytes("UTF-8"));
        return f;
    }

    /** Installe un appareil photo (ACTION_IMAGE_CAPTURE trouve une application), comme sur un telephone. */
    static void installerAppareilPhoto() {
        ResolveInfo appareil = new ResolveInfo();
        appareil.activityInfo = new ActivityInfo();
        appareil.activityInfo.packageName = "appareil.photo";
        appareil.activityInfo.name = "appareil.photo.Prise";
        // Registering this match makes a lookup for ACTION_IMAGE_CAPTURE find the fake camera app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), appareil);
    }

    /** Lance le remplacant des serveurs (stubs/serveurs) dans son propre processus. */
    static Process demarrerServeurs() throws Exception {
        // Runs the server source file with the JVM that runs the tests. The keystore path comes
        // from the serveurs.magasin property, and the data comes from a JSONL file.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/serveurs/ServeurLocal.java", System.getProperty("serveurs.magasin"), "changeit",
                "stubs/serveurs/entreprises.jsonl").redirectErrorStream(true).start();
        // Standard error is merged into output, so a startup error appears as the first line and
        // lands in the exception message.
        String ligne = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        // Startup blocks until the child prints "pret"; any other first line, or none (null),
        // fails at once.
        if (!"pret".equals(ligne)) throw new IllegalStateException("serveurs locaux : " + ligne);
        return p;
    }

    /**
     * Result codes used when answering activities started for a result.
     */
    static final int OK = Activity.RESULT_OK, ANNULE = Activity.RESULT_CANCELED;
}

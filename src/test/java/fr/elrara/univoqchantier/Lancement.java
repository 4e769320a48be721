package fr.elrara.univoqchantier;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Le lanceur : fait ici la part du telephone et de l'utilisateur. Il enregistre un appareil photo,
 * demarre MainActivity, prend le pont comme la page l'atteint, puis joue le fichier d'appels, un
 * tableau JSON par ligne ; il imprime ce que chaque appel rend, chaque script envoye a la page, chaque
 * activite lancee pour une autre application et chaque toast. {{dossier}} y vaut le dossier des fichiers.
 *   mvn -q test -Dtest=Lancement -Dappels=exemples/appels.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class Lancement {

    private Hote h;
    private String vu;
    private int toasts;

    @Test
    public void lancer() throws Exception {
        Process serveurs = Hote.demarrerServeurs();
        try {
            Hote.installerAppareilPhoto();
            Set<Thread> demarrage = new HashSet<>(Thread.getAllStackTraces().keySet());
            h = new Hote();
            attendre(demarrage);
            for (String ligne : Files.readAllLines(Paths.get(System.getProperty("appels")))) {
                if (ligne.trim().isEmpty()) continue;
                System.out.println("> " + ligne);
                Set<Thread> avant = new HashSet<>(Thread.getAllStackTraces().keySet());
                JSONArray appel = new JSONArray(ligne.replace("{{dossier}}", h.act.getFilesDir().getAbsolutePath()));
                if (appel.getString(0).startsWith("@")) agir(appel); else appeler(appel);
                attendre(avant);
            }
        } finally {
            serveurs.destroy();
        }
    }

    /** Appelle la methode du pont comme la page, et imprime ce qu'elle rend. */
    private void appeler(JSONArray appel) throws Exception {
        for (Method m : Pont.class.getMethods()) {
            if (!m.getName().equals(appel.getString(0)) || !m.isAnnotationPresent(JavascriptInterface.class)
                    || m.getParameterCount() != appel.length() - 1) continue;
            Object[] args = new Object[m.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Class<?> t = m.getParameterTypes()[i];
                Object v = appel.get(i + 1);
                args[i] = t == int.class ? appel.getInt(i + 1) : t == double.class ? appel.getDouble(i + 1)
                        : t == boolean.class ? appel.getBoolean(i + 1) : appel.isNull(i + 1) ? null : v.toString();
            }
            Object r = m.invoke(h.pont, args);
            if (m.getReturnType() != void.class) System.out.println("< " + r);
            return;
        }
        System.out.println("! methode inconnue du pont");
    }

    /** Ce que font les autres applications et l'utilisateur. */
    private void agir(JSONArray appel) throws Exception {
        switch (appel.getString(0)) {
            case "@choix": {
                File choisi = new File(appel.getString(1)).getAbsoluteFile();
                ShadowActivity.IntentForResult demande = shadowOf(h.act).getNextStartedActivityForResult();
                Intent donnees = new Intent().setData(Uri.fromFile(choisi));
                // Le selecteur d'une destination rend un document neuf, vide.
                if (Intent.ACTION_CREATE_DOCUMENT.equals(demande.intent.getAction())) Files.write(choisi.toPath(), new byte[0]);
                if (MediaStore.ACTION_IMAGE_CAPTURE.equals(demande.intent.getAction())) {
                    // L'appareil photo ecrit la prise a l'adresse donnee.
                    Uri sortie = demande.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    try (OutputStream out = h.act.getContentResolver().openOutputStream(sortie)) {
                        out.write(Files.readAllBytes(choisi.toPath()));
                    }
                    donnees = new Intent();
                }
                shadowOf(h.act).receiveResult(demande.intent, Hote.OK, donnees);
                break;
            }
            case "@annuler":
                shadowOf(h.act).receiveResult(shadowOf(h.act).getNextStartedActivityForResult().intent, Hote.ANNULE, null);
                break;
            case "@permission": h.permission(appel.getBoolean(1)); break;
            case "@lien":
                System.out.println("< hors de la page : " + h.ombre().getWebViewClient().shouldOverrideUrlLoading(h.web, appel.getString(1)));
                break;
            case "@fichier":
                // Un appui sur le champ fichier de la page ; ce qu'elle recoit s'imprime a la reponse.
                h.ombre().getWebChromeClient().onShowFileChooser(h.web,
                        uris -> System.out.println("< fichier recu : " + Arrays.toString(uris)), null);
                break;
            case "@position": {
                Location l = new Location(LocationManager.GPS_PROVIDER);
                l.setLatitude(appel.getDouble(1));
                l.setLongitude(appel.getDouble(2));
                l.setAccuracy(5f);
                l.setTime(System.currentTimeMillis());
                shadowOf((LocationManager) h.act.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
                break;
            }
            case "@pause": h.controleur.pause(); break;
            case "@reprise": h.controleur.resume(); break;
            case "@retour":
                h.act.onBackPressed();
                // La page repond comme son __onAndroidBack : false.
                h.ombre().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
                System.out.println("< fermee : " + h.act.isFinishing());
                break;
            default: System.out.println("! action inconnue");
        }
    }

    /** Deroule la boucle principale jusqu'a la fin des fils lances par l'appel (borne : 2 minutes). */
    private void attendre(Set<Thread> avant) throws Exception {
        ShadowLooper boucle = shadowOf(Looper.getMainLooper());
        long fin = System.currentTimeMillis() + 120_000;
        boolean actifs;
        do {
            afficher();
            while (!boucle.isIdle()) { boucle.runOneTask(); afficher(); }
            actifs = false;
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (!avant.contains(t) && !t.isDaemon() && t.isAlive() && t != Thread.currentThread()) actifs = true;
            if (actifs) Thread.sleep(20);
        } while ((actifs || !boucle.isIdle()) && System.currentTimeMillis() < fin);
        afficher();
    }

    /** Imprime le dernier script envoye a la page s'il est nouveau, les activites lancees et le dernier toast. */
    private void afficher() {
        if (h == null) return;
        String js = h.ombre().getLastEvaluatedJavascript();
        if (js != null && js != vu) System.out.println("js " + js);
        vu = js;
        List<Intent> lancees = new ArrayList<>();
        for (Intent i; (i = shadowOf(h.act).getNextStartedActivity()) != null; ) lancees.add(i);
        Collections.reverse(lancees);
        for (Intent i : lancees) System.out.println("app " + decrire(i));
        if (ShadowToast.shownToastCount() > toasts) System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
    }

    /** Action, type, donnees, paquet et extras ; l'intention d'un selecteur suit, en retrait. */
    private static String decrire(Intent i) {
        StringBuilder s = new StringBuilder(String.valueOf(i.getAction()));
        if (i.getType() != null) s.append(" type=").append(i.getType());
        if (i.getData() != null) s.append(" data=").append(i.getData());
        if (i.getPackage() != null) s.append(" paquet=").append(i.getPackage());
        String dedans = "";
        if (i.getExtras() != null) for (String k : i.getExtras().keySet()) {
            Object v = i.getExtras().get(k);
            if (v instanceof Intent) dedans = "\n    " + decrire((Intent) v);
            else s.append(" ").append(k).append("=").append(v instanceof String[] ? Arrays.toString((String[]) v) : v);
        }
        return s + dedans;
    }
}

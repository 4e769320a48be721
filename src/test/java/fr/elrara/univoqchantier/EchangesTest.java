/*
 * Checks the bridge calls that reach outside the page. It covers exports written under the app's
 * documents folder, and shares or mail attachments that carry a content URI with read permission.
 * It also covers links, map and phone or mail addresses opened in other apps, the stable device
 * id, and location with and without permission. Launched intents and toasts are read from
 * Robolectric shadows after each call.
 */
package fr.elrara.univoqchantier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EchangesTest {

    @Test
    public void exportsDansDocuments() throws Exception {
        Hote h = new Hote();
        // The export lands under filesDir/documents, and the result JSON gives ok and that
        // absolute path; the file keeps its exact text, newline included.
        JSONObject r = new JSONObject(h.pont.ecrireFichier("nom;montant\nCiment;420,00", "export.csv", "text/csv"));
        assertTrue(r.getBoolean("ok"));
        File f = new File(h.act.getFilesDir(), "documents/export.csv");
        assertEquals(f.getAbsolutePath(), r.getString("fichier"));
        assertEquals("nom;montant\nCiment;420,00", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        // documents() lists the new export with type "CSV" and its file name.
        JSONObject trace = new JSONArray(h.pont.documents()).getJSONObject(0);
        assertEquals("CSV", trace.getString("type"));
        assertEquals("export.csv", trace.getString("nom"));

        // Copying to Documents succeeds for an existing file and returns false for a missing one.
        assertTrue(h.pont.enregistrerDansDocuments(f.getAbsolutePath(), "text/csv"));
        assertFalse(h.pont.enregistrerDansDocuments(new File(f.getParent(), "absent.csv").getAbsolutePath(), "text/csv"));
    }

    /** L'envoi que le selecteur (ou l'appli visee) recoit. */
    private static Intent envoi(Hote h) {
        // Takes the next started activity; a chooser is unwrapped, so the checks work whether or
        // not the bridge wraps the intent in one.
        Intent lance = shadowOf(h.act).getNextStartedActivity();
        // Only a chooser's EXTRA_INTENT holds the real send intent; any other intent is already
        // it.
        return Intent.ACTION_CHOOSER.equals(lance.getAction()) ? lance.getParcelableExtra(Intent.EXTRA_INTENT) : lance;
    }

    @Test
    public void partageAvecLAdresseDuFournisseur() throws Exception {
        Hote h = new Hote();
        File pdf = h.fichier("documents/pv.pdf", "%PDF");
        // The URI the file provider gives for this file; every share below must carry this same
        // URI, not a file path.
        Uri adresse = Fournisseur.adresse(h.act, pdf);

        h.pont.partagerFichier(pdf.getAbsolutePath(), "application/pdf", "PV de réception");
        Intent e = envoi(h);
        assertEquals(Intent.ACTION_SEND, e.getAction());
        assertEquals(adresse, e.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("PV de réception", e.getStringExtra(Intent.EXTRA_SUBJECT));
        // The read grant is what lets the receiving app open the content URI.
        assertTrue((e.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // With a null MIME type, the mail intent still comes out typed application/pdf, with
        // recipient, subject and body set.
        h.pont.envoyerParMail(pdf.getAbsolutePath(), null, "client@exemple.fr", "Réception", "Bonjour");
        e = envoi(h);
        assertEquals(adresse, e.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("application/pdf", e.getType());
        assertArrayEquals(new String[]{"client@exemple.fr"}, e.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Réception", e.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Bonjour", e.getStringExtra(Intent.EXTRA_TEXT));

        h.pont.envoyerWhatsApp(pdf.getAbsolutePath(), null, "Voici le PV");
        e = envoi(h);
        // The send is aimed at one fixed package, and it keeps the text and the read grant.
        assertEquals("com.whatsapp", e.getPackage());
        assertEquals("Voici le PV", e.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((e.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        h.pont.envoyerPieceJointe(pdf.getAbsolutePath(), null, "client@exemple.fr", "PV", null);
        e = envoi(h);
        assertEquals(adresse, e.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(new String[]{"client@exemple.fr"}, e.getStringArrayExtra(Intent.EXTRA_EMAIL));

        h.pont.shareText("Adresse", "12 rue des Artisans", null);
        e = envoi(h);
        assertEquals("text/plain", e.getType());
        assertEquals("12 rue des Artisans", e.getStringExtra(Intent.EXTRA_TEXT));

        // Printing must not show an error toast.
        h.pont.printPage();
        assertNull(ShadowToast.getTextOfLatestToast());

        // A missing file gives a toast, "Fichier introuvable" for a share and "Document
        // introuvable" for mail, and starts no activity.
        h.pont.partagerFichier(new File(pdf.getParent(), "absent.pdf").getAbsolutePath(), null, null);
        assertEquals("Fichier introuvable", ShadowToast.getTextOfLatestToast());
        h.pont.envoyerParMail(new File(pdf.getParent(), "absent.pdf").getAbsolutePath(), null, null, null, null);
        assertEquals("Document introuvable", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(h.act).getNextStartedActivity());
    }

    @Test
    public void liensVersLesAutresApplications() {
        Hote h = new Hote();
        // Surrounding spaces are trimmed before opening; a file: URL is refused.
        assertTrue(h.pont.ouvrirUrl(" https://exemple.fr/notice "));
        assertEquals("https://exemple.fr/notice", shadowOf(h.act).getNextStartedActivity().getDataString());
        assertFalse(h.pont.ouvrirUrl("file:///data/secret"));

        // mailto and tel addresses open; javascript and scheme-relative addresses are refused.
        assertTrue(h.pont.ouvrirAdresse("mailto:client@exemple.fr"));
        assertTrue(h.pont.ouvrirAdresse("tel:0240000000"));
        assertEquals("tel:0240000000", shadowOf(h.act).getNextStartedActivity().getDataString());
        assertFalse(h.pont.ouvrirAdresse("javascript:alert(1)"));
        assertFalse(h.pont.ouvrirAdresse("//exemple.fr"));

        // Coordinates are written with six decimals in the geo URI and repeated in the query, with
        // the label in parentheses.
        assertTrue(h.pont.ouvrirCarte(47.2184, -1.5536, "Chantier"));
        assertEquals("geo:47.218400,-1.553600?q=47.218400,-1.553600(Chantier)",
                shadowOf(h.act).getNextStartedActivity().getDataString());
    }

    @Test
    public void identifiantStableDeLAppareil() {
        Hote h = new Hote();
        String id = h.pont.identifiantAppareil();
        // The id is "CH-" followed by 16 uppercase hex digits, and a second call returns the same
        // value.
        assertTrue(id, id.matches("CH-[0-9A-F]{16}"));
        assertEquals(id, h.pont.identifiantAppareil());
    }

    @Test
    public void positionRefuseeOuRelevee() throws Exception {
        Hote h = new Hote();
        // Without permission, position first asks for it; a denial answers the page with a reason
        // starting "Position refusee".
        h.pont.position();
        h.permission(false);
        assertTrue(h.reponse("position").getString("raison").startsWith("Position refusee"));

        // The permission is granted and a fix is simulated before the second call, so that call
        // takes the granted path.
        shadowOf(h.act.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.2184);
        fix.setLongitude(-1.5536);
        fix.setAccuracy(8.4f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) h.act.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        h.pont.position();
        JSONObject r = h.reponse("position");
        assertTrue(r.getBoolean("ok"));
        assertEquals(47.2184, r.getDouble("lat"), 1e-9);
        assertEquals(-1.5536, r.getDouble("lon"), 1e-9);
        // An accuracy of 8.4 m is reported as the integer 8, and a fix timed now counts as fresh.
        assertEquals(8, r.getInt("precision"));
        assertTrue(r.getBoolean("fraiche"));
    }
}

/*
 * Covers photo capture and file sharing through the bridge. A camera capture writes into a content
 * address that Fournisseur serves for the app's own files. The bridge then applies the EXIF
 * rotation, names the file by role and replies under "photo". Gallery picks follow the same path
 * through an open-document intent. The tests also check that the page's file input gets one answer
 * per request, and that Fournisseur maps only the files and cache directories and refuses paths
 * that climb out.
 */
package fr.elrara.univoqchantier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

    /** JPEG 400 x 300 tourne d'un quart (EXIF 6) et date de prise de vue. */
    private static byte[] prise(File dossier) throws Exception {
        // Orientation 6 means the stored pixels must be turned a quarter turn, so the 400 x 300
        // bitmap is expected back as 300 wide by 400 high.
        File f = new File(dossier, "prise.jpg");
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        ExifInterface exif = new ExifInterface(f.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2026:11:05 09:30:00");
        exif.saveAttributes();
        return Files.readAllBytes(f.toPath());
    }

    private static List<String> photos(Hote h) {
        // Returns names only, relative to files/photos, so they can be compared with the reply's
        // fichier minus its prefix.
        return Arrays.asList(new File(h.act.getFilesDir(), "photos").list());
    }

    /** L'appareil photo ecrit la prise a l'adresse donnee (Fournisseur, mode "w"). */
    private static JSONObject prendre(Hote h, String role, byte[] jpeg) throws Exception {
        h.pont.photo(role);
        // The bridge is expected to have started a camera intent whose EXTRA_OUTPUT points at
        // Fournisseur's authority; the test acts as the camera by writing the JPEG there itself.
        ShadowActivity.IntentForResult demande = shadowOf(h.act).getNextStartedActivityForResult();
        Uri sortie = demande.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(Fournisseur.AUTORITE, sortie.getAuthority());
        try (OutputStream out = h.act.getContentResolver().openOutputStream(sortie)) {
            out.write(jpeg);
        }
        // The camera writes to the output address, so the result intent carries no data.
        shadowOf(h.act).receiveResult(demande.intent, Hote.OK, new Intent());
        return h.reponse("photo");
    }

    @Test
    public void photoPriseParLAppareil() throws Exception {
        // Registers a camera app; without it the bridge reports that the phone has no camera app,
        // as the cancel test shows.
        Hote.installerAppareilPhoto();
        Hote h = new Hote();
        JSONObject r = prendre(h, "reserve", prise(h.act.getCacheDir()));
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertTrue(r.getString("fichier").matches("photos/reserve-\\d+\\.jpg"));
        assertEquals(300, r.getInt("largeur"));
        assertEquals(400, r.getInt("hauteur"));
        assertTrue(r.getString("min").startsWith("data:image/jpeg;base64,"));
        assertEquals("2026-11-05", r.getString("datePhoto"));
        // substring(7) drops "photos/", and the list must hold exactly that one file.
        assertEquals(Arrays.asList(r.getString("fichier").substring(7)), photos(h));
    }

    @Test
    public void photoDeFactureLueParOcr() throws Exception {
        Hote.installerAppareilPhoto();
        Hote h = new Hote();
        File feuille = OcrTest.photoDeFeuille(h.act.getCacheDir(), "FACTURE NEGOCE", "TOTAL TTC 1 234,50");
        JSONObject r = prendre(h, "facture", Files.readAllBytes(feuille.toPath()));
        assertTrue(r.getString("fichier").startsWith("photos/facture-"));
        assertTrue(r.toString(), r.getBoolean("ocr"));
        assertTrue(r.getString("texte").contains("TOTAL"));
    }

    @Test
    public void sansAppareilOuPriseAnnulee() throws Exception {
        Hote h = new Hote();
        h.pont.photo("reserve");
        assertEquals("Aucune application appareil photo sur ce téléphone", h.reponse("photo").getString("raison"));

        Hote.installerAppareilPhoto();
        h.pont.photo("reserve");
        ShadowActivity.IntentForResult demande = shadowOf(h.act).getNextStartedActivityForResult();
        // Opening the output creates the target file empty, so photos holds one entry before the
        // result arrives.
        h.act.getContentResolver().openOutputStream((Uri) demande.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).close();
        assertEquals(1, photos(h).size());
        shadowOf(h.act).receiveResult(demande.intent, Hote.ANNULE, null);
        assertEquals("Prise de vue annulée", h.reponse("photo").getString("raison"));
        // Cancelling must remove the file created for the capture.
        assertTrue(photos(h).isEmpty());
    }

    @Test
    public void photoChoisieDansLaGalerie() throws Exception {
        Hote h = new Hote();
        File image = new File(h.act.getCacheDir(), "galerie.jpg");
        Files.write(image.toPath(), prise(h.act.getCacheDir()));
        h.pont.galerie("reserve");
        // repondre returns the answered request, so its intent action can be checked.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, h.repondre(Hote.OK, image).intent.getAction());
        JSONObject r = h.reponse("photo");
        assertTrue(r.getBoolean("ok"));
        assertTrue(r.getString("fichier").matches("photos/reserve-\\d+\\.jpg"));
        assertEquals(300, r.getInt("largeur"));
    }

    @Test
    public void leChampFichierDeLaPageRecoitLeChoixUneFois() throws Exception {
        Hote h = new Hote();
        WebChromeClient chrome = h.ombre().getWebChromeClient();
        List<Uri[]> premier = new ArrayList<>(), second = new ArrayList<>();
        ValueCallback<Uri[]> rappel1 = premier::add, rappel2 = second::add;
        // Opening a second chooser while one is pending must answer the first callback with null
        // at once, so the first request is closed before the second starts.
        assertTrue(chrome.onShowFileChooser(h.web, rappel1, null));
        assertTrue(chrome.onShowFileChooser(h.web, rappel2, null));
        assertEquals(1, premier.size());
        assertNull(premier.get(0));
        shadowOf(h.act).getNextStartedActivityForResult();
        File choisi = new File(h.act.getCacheDir(), "plan.pdf");
        h.repondre(Hote.OK, choisi);
        assertEquals(1, second.size());
        assertEquals(Uri.fromFile(choisi), second.get(0)[0]);
        // After the choice, only the second callback receives the URI; the first is not called a
        // second time.
        assertEquals(1, premier.size());
    }

    @Test
    public void leFournisseurSertLesFichiersInternes() throws Exception {
        Hote h = new Hote();
        File doc = h.fichier("documents/pv.pdf", "%PDF-1.4 pv");
        Uri adresse = Fournisseur.adresse(h.act, doc);
        // Files under the files directory map to the f segment and cache files to c, each followed
        // by the relative path; any other file yields null.
        assertEquals("content://fr.elrara.univoqchantier.fichiers/f/documents/pv.pdf", adresse.toString());
        assertEquals("content://fr.elrara.univoqchantier.fichiers/c/x.csv",
                Fournisseur.adresse(h.act, new File(h.act.getCacheDir(), "x.csv")).toString());
        assertNull(Fournisseur.adresse(h.act, new File("/etc/hosts")));

        try (InputStream in = h.act.getContentResolver().openInputStream(adresse)) {
            assertEquals("%PDF-1.4 pv", new String(in.readAllBytes()));
        }
        try (Cursor c = h.act.getContentResolver().query(adresse, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("pv.pdf", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The size is the byte length of the eleven-character content.
            assertEquals(11, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/pdf", h.act.getContentResolver().getType(adresse));
        // Opening for writing replaces the content, so the file ends up holding only the four new
        // bytes.
        try (OutputStream out = h.act.getContentResolver().openOutputStream(adresse)) {
            out.write("%PDF".getBytes());
        }
        assertEquals("%PDF", new String(Files.readAllBytes(doc.toPath())));
        try {
            // A path that climbs from f into the databases directory must be refused with
            // FileNotFoundException.
            h.act.getContentResolver().openInputStream(Uri.parse("content://" + Fournisseur.AUTORITE + "/f/../databases/univoq.db"));
            fail();
        } catch (FileNotFoundException attendu) { }
    }
}

/*
 * Covers backups to a user-chosen file, restores, and the rotating local copies. A non-empty
 * password gives a file starting with the UNQV1 header, and an empty one gives a plain zip.
 * Reading a backup only loads it; appliquerSauvegarde then replaces or merges the current state
 * and photos. Each save also leaves a copy under files/sauvegardes, of which three are kept, and
 * restaurerCopie restores one of them with a direct reply.
 */
package fr.elrara.univoqchantier;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SauvegardeTest {

    /**
     * A minimal state with one site, whose name is checked after each restore.
     */
    private static final String ETAT = "{\"chantiers\":[{\"id\":\"c1\",\"nom\":\"Maison Durand\"}]}";

    /** Etat enregistre et une photo, comme dans l'application. */
    private static Hote hoteAvecDonnees() throws Exception {
        Hote h = new Hote();
        assertTrue(h.pont.enregistrer(ETAT));
        h.fichier("photos/a.jpg", "photo-a");
        return h;
    }

    private static JSONObject sauvegarder(Hote h, String motDePasse, File destination) throws Exception {
        h.pont.sauvegarderNuage(motDePasse);
        // With no destination, the picker is answered as cancelled.
        h.repondre(destination == null ? Hote.ANNULE : Hote.OK, destination);
        return h.reponse("sauvegarde");
    }

    private static JSONObject lire(Hote h, String motDePasse, File fichier) throws Exception {
        h.pont.choisirSauvegarde(motDePasse);
        h.repondre(Hote.OK, fichier);
        return h.reponse("sauvegardeLue");
    }

    private static String texte(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void sauvegardeChiffreeOuEnClair() throws Exception {
        Hote h = hoteAvecDonnees();
        File dest = new File(h.act.getCacheDir(), "dest.univoq");
        JSONObject r = sauvegarder(h, "secret", dest);
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals("dest.univoq", r.getString("nom"));
        assertEquals(dest.length(), r.getLong("octets"));
        // A password produces the UNQV1 header; the save also ends the never-saved state and
        // leaves one local copy.
        assertTrue(texte(dest).startsWith("UNQV1"));
        JSONObject etat = new JSONObject(h.pont.etatSauvegarde());
        assertFalse(etat.getBoolean("jamais"));
        assertEquals(1, etat.getJSONArray("copies").length());

        File clair = new File(h.act.getCacheDir(), "clair.zip");
        assertTrue(sauvegarder(h, "", clair).getBoolean("ok"));
        // The entry order is fixed: readme, then the state JSON, then the photos under their
        // relative paths.
        assertEquals(Arrays.asList("lisezmoi.txt", "donnees.json", "photos/a.jpg"), Sauvegarde.entrees(clair));

        assertEquals("Sauvegarde annulee", sauvegarder(h, "secret", null).getString("raison"));
        // Temporary cache files named sauvegarde- must be gone, even after a cancelled save.
        for (String nom : h.act.getCacheDir().list()) assertFalse(nom, nom.startsWith("sauvegarde-"));
    }

    @Test
    public void restaurationEnDeuxTemps() throws Exception {
        Hote h = hoteAvecDonnees();
        File dest = new File(h.act.getCacheDir(), "dest.univoq");
        sauvegarder(h, "secret", dest);
        assertTrue(h.pont.enregistrer("{\"chantiers\":[{\"id\":\"c9\",\"nom\":\"Autre\"}]}"));
        new File(h.act.getFilesDir(), "photos/a.jpg").delete();

        assertEquals("Mot de passe incorrect", lire(h, "faux", dest).getString("raison"));
        // An encrypted backup read without a password is refused with a reason that mentions the
        // password.
        assertTrue(lire(h, "", dest).getString("raison").contains("mot de passe"));
        File autre = new File(h.act.getCacheDir(), "notes.txt");
        Files.write(autre.toPath(), "pas une sauvegarde".getBytes());
        assertTrue(lire(h, "", autre).getString("raison").contains("n'est pas une sauvegarde"));

        JSONObject r = lire(h, "secret", dest);
        assertTrue(r.getBoolean("ok"));
        assertTrue(r.getBoolean("chiffre"));
        assertEquals(1, r.getInt("photos"));
        assertFalse(r.getString("date").isEmpty());
        assertEquals("dest.univoq", r.getString("nom"));
        // After a successful read, the bridge holds the backup: its text and photo count are
        // available before anything is applied.
        assertTrue(h.pont.texteSauvegarde().contains("Maison Durand"));
        assertEquals(1, h.pont.photosSauvegarde());

        // Replace restores the saved state and rewrites the deleted photo.
        h.pont.appliquerSauvegarde("remplacer");
        JSONObject a = h.reponse("restauration");
        assertTrue(a.getBoolean("ok"));
        assertEquals(1, a.getInt("photos"));
        assertEquals("Maison Durand", new JSONObject(h.pont.charger()).getJSONArray("chantiers").getJSONObject(0).getString("nom"));
        assertEquals("photo-a", texte(new File(h.act.getFilesDir(), "photos/a.jpg")));

        h.fichier("photos/a.jpg", "photo-nouvelle");
        // Merge works from the backup still held after the replace, without a new read; it keeps
        // the existing photo, so no photo is counted and the file keeps its new content.
        h.pont.appliquerSauvegarde("fusionner");
        JSONObject f = h.reponse("restauration");
        assertEquals("fusionner", f.getString("mode"));
        assertEquals(0, f.getInt("photos"));
        assertTrue(f.getString("donnees").contains("Maison Durand"));
        assertEquals("photo-nouvelle", texte(new File(h.act.getFilesDir(), "photos/a.jpg")));
    }

    @Test
    public void copiesLocalesTournantes() throws Exception {
        Hote h = hoteAvecDonnees();
        File copies = new File(h.act.getFilesDir(), "sauvegardes");
        copies.mkdirs();
        // Three older one-byte copies already exist, so the next save is the fourth and the oldest
        // must be dropped.
        for (int i = 1; i <= 3; i++) Files.write(new File(copies, "copie-2026-01-0" + i + "-1000.univoq").toPath(), new byte[]{1});
        File dest = new File(h.act.getCacheDir(), "dest.univoq");
        sauvegarder(h, "", dest);
        JSONArray liste = new JSONArray(h.pont.copiesLocales());
        assertEquals(3, liste.length());
        // The two newest pre-existing copies come back after the new copy, in descending order.
        // Index 0 is the fresh save, the only copy holding real data, as the restore below shows.
        assertEquals("copie-2026-01-03-1000.univoq", liste.getJSONObject(1).getString("nom"));
        assertEquals("copie-2026-01-02-1000.univoq", liste.getJSONObject(2).getString("nom"));

        assertTrue(h.pont.enregistrer("{\"chantiers\":[{\"id\":\"c9\",\"nom\":\"Autre\"}]}"));
        JSONObject r = new JSONObject(h.pont.restaurerCopie(liste.getJSONObject(0).getString("chemin")));
        assertTrue(r.getBoolean("ok"));
        assertEquals("Maison Durand", new JSONObject(h.pont.charger()).getJSONArray("chantiers").getJSONObject(0).getString("nom"));

        // Only files inside the local copies folder may be restored; a path in the cache is
        // refused.
        assertEquals("Chemin refuse", new JSONObject(h.pont.restaurerCopie(dest.getAbsolutePath())).getString("raison"));
    }
}

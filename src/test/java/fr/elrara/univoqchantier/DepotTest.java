/*
 * Exercises the bridge's storage through a full app state saved and read back. It checks that a
 * save replaces what was stored, so removed items disappear and the written order is kept. It also
 * upgrades a version-1 database through Base without losing rows. The health, self-test, info and
 * reset calls are checked as well. Each test builds its own Hote, so each starts from a fresh
 * Robolectric environment.
 */
package fr.elrara.univoqchantier;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DepotTest {

    /**
     * Fixture that covers every part of the state: settings, company with devices and journal,
     * workers, two projects with budget, tasks, defects with photos and sent documents, invoices,
     * quotes and clients. The counts used later come from here: 2 projects, 3 tasks (t1 and t2 in
     * c1, t3 in c2) and 2 devices.
     */
    private static final String ETAT = "{"
            + "\"settings\":{\"theme\":\"dark\",\"tva\":10,\"devise\":\"€\",\"joursOuvres\":[1,2,3,4,5,6],"
            + "\"notifReserves\":false,\"notifFactures\":true,\"modeGants\":true},"
            + "\"plan\":\"pro\",\"annuel\":true,\"view\":\"liste\",\"chantierId\":\"c1\",\"zoom\":\"semaine\","
            + "\"segment\":\"pme\",\"categories\":[\"Béton\",\"Bois\"],"
            + "\"entreprise\":{\"type\":\"societe\",\"nom\":\"Bati Ouest\",\"siret\":\"81234567600017\",\"verifie\":true,"
            + "\"maxComptes\":3,\"devices\":[{\"id\":\"d1\",\"nom\":\"Tablette\",\"actif\":true},"
            + "{\"id\":\"d2\",\"nom\":\"Téléphone\",\"actif\":false}],"
            + "\"journal\":[{\"date\":\"01/12/2026\",\"quoi\":\"Création\"},{\"date\":\"02/12/2026\",\"quoi\":\"Devis\"}]},"
            + "\"intervenants\":[{\"id\":\"i1\",\"nom\":\"Paul\",\"metier\":\"Plombier\"}],"
            + "\"chantiers\":["
            + "{\"id\":\"c1\",\"nom\":\"Maison Durand\",\"client\":\"Durand\",\"statut\":\"en cours\",\"clientMail\":\"d@exemple.fr\","
            + "\"lieu\":{\"lat\":47.2,\"lon\":-1.5},\"reception\":{\"le\":\"2026-12-01\"},"
            + "\"budget\":[{\"cat\":\"Béton\",\"prevu\":1000,\"engage\":500,\"paye\":200}],"
            + "\"taches\":[{\"id\":\"t1\",\"nom\":\"Fondations\",\"avancement\":50},{\"id\":\"t2\",\"nom\":\"Murs\"}],"
            + "\"reserves\":[{\"id\":\"r1\",\"titre\":\"Fissure\",\"photos\":[\"photos/a.jpg\"],"
            + "\"envoyee\":{\"le\":\"03/12/2026\",\"doc\":\"pv.pdf\"},\"corrigee\":\"04/12/2026\"}],"
            + "\"factures\":[{\"id\":\"f1\",\"fournisseur\":\"Négoce\",\"montant\":120.5,\"photos\":[\"photos/f.jpg\"]}]},"
            + "{\"id\":\"c2\",\"nom\":\"Garage\",\"taches\":[{\"id\":\"t3\",\"nom\":\"Dalle\"}]}],"
            + "\"devis\":[{\"id\":\"v1\"}],\"clients\":[{\"nom\":\"Durand\"}]}";

    @Test
    public void toutLEtatFaitLAllerRetour() throws Exception {
        Hote h = new Hote();
        assertTrue(h.pont.enregistrer(ETAT));
        JSONObject lu = new JSONObject(h.pont.charger());
        JSONObject s = lu.getJSONObject("settings");
        assertEquals("dark", s.getString("theme"));
        // The weekday array must come back in order and as integers, not as strings or floats.
        assertEquals("[1,2,3,4,5,6]", s.getJSONArray("joursOuvres").toString());
        assertFalse(s.getBoolean("notifReserves"));
        assertTrue(s.getBoolean("modeGants"));
        assertTrue(lu.getBoolean("annuel"));
        assertEquals("[\"Béton\",\"Bois\"]", lu.getJSONArray("categories").toString());
        JSONObject e = lu.getJSONObject("entreprise");
        assertEquals("Bati Ouest", e.getString("nom"));
        assertEquals(3, e.getInt("maxComptes"));
        assertFalse(e.getJSONArray("devices").getJSONObject(1).getBoolean("actif"));
        assertEquals("Devis", e.getJSONArray("journal").getJSONObject(1).getString("quoi"));
        assertEquals("Plombier", lu.getJSONArray("intervenants").getJSONObject(0).getString("metier"));
        JSONObject c1 = lu.getJSONArray("chantiers").getJSONObject(0);
        // A delta of 0 demands the exact number, so 500 and 120.5 must survive storage without
        // rounding.
        assertEquals(500, c1.getJSONArray("budget").getJSONObject(0).getDouble("engage"), 0);
        assertEquals(50, c1.getJSONArray("taches").getJSONObject(0).getInt("avancement"));
        JSONObject r = c1.getJSONArray("reserves").getJSONObject(0);
        assertEquals("photos/a.jpg", r.getJSONArray("photos").getString(0));
        assertEquals("pv.pdf", r.getJSONObject("envoyee").getString("doc"));
        assertEquals("04/12/2026", r.getString("corrigee"));
        JSONObject f = c1.getJSONArray("factures").getJSONObject(0);
        assertEquals(120.5, f.getDouble("montant"), 0);
        assertEquals("photos/f.jpg", f.getJSONArray("photos").getString(0));
        assertEquals("d@exemple.fr", c1.getString("clientMail"));
        assertEquals(47.2, c1.getJSONObject("lieu").getDouble("lat"), 0);
        assertEquals("2026-12-01", c1.getJSONObject("reception").getString("le"));
        assertEquals("Dalle", lu.getJSONArray("chantiers").getJSONObject(1).getJSONArray("taches").getJSONObject(0).getString("nom"));
        assertEquals("v1", lu.getJSONArray("devis").getJSONObject(0).getString("id"));
        assertEquals("Durand", lu.getJSONArray("clients").getJSONObject(0).getString("nom"));
    }

    /**
     * Saves the full state, then saves a copy with items removed at several levels. It checks that
     * the second save replaces the first rather than merging into it.
     */
    @Test
    public void lesElementsSupprimesNeReviennentPas() throws Exception {
        Hote h = new Hote();
        assertTrue(h.pont.enregistrer(ETAT));
        JSONObject etat = new JSONObject(ETAT);
        JSONArray chantiers = etat.getJSONArray("chantiers");
        // Drops project c2, so only c1 remains.
        chantiers.remove(1);
        // Drops task t1 from c1, leaving t2 alone.
        chantiers.getJSONObject(0).getJSONArray("taches").remove(0);
        // Drops device d1 and the first journal entry, so d2 and the "Devis" entry must be the
        // only ones left.
        etat.getJSONObject("entreprise").getJSONArray("devices").remove(0);
        etat.getJSONObject("entreprise").getJSONArray("journal").remove(0);
        assertTrue(h.pont.enregistrer(etat.toString()));

        JSONObject lu = new JSONObject(h.pont.charger());
        assertEquals(1, lu.getJSONArray("chantiers").length());
        JSONObject c1 = lu.getJSONArray("chantiers").getJSONObject(0);
        assertEquals("c1", c1.getString("id"));
        assertEquals(1, c1.getJSONArray("taches").length());
        assertEquals("t2", c1.getJSONArray("taches").getJSONObject(0).getString("id"));
        JSONObject e = lu.getJSONObject("entreprise");
        assertEquals(1, e.getJSONArray("devices").length());
        assertEquals("d2", e.getJSONArray("devices").getJSONObject(0).getString("id"));
        assertEquals(1, e.getJSONArray("journal").length());
        assertEquals("Devis", e.getJSONArray("journal").getJSONObject(0).getString("quoi"));

        // Un chantier de plus : l'ordre d'ecriture est garde.
        chantiers.put(new JSONObject("{\"id\":\"c3\",\"nom\":\"Atelier\"}"));
        // The JSON now holds c1 then c3, and the reload must list them in that order.
        assertTrue(h.pont.enregistrer(etat.toString()));
        lu = new JSONObject(h.pont.charger());
        assertEquals("c1", lu.getJSONArray("chantiers").getJSONObject(0).getString("id"));
        assertEquals("c3", lu.getJSONArray("chantiers").getJSONObject(1).getString("id"));
    }

    /**
     * Builds a version-1 database by hand, in the file Base uses, with narrower reserves and
     * invoices tables and one row in each. Base must then raise it to version 2.
     */
    @Test
    public void uneBaseV1GagneLesColonnesEtGardeSesLignes() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The databases folder may not exist yet in a fresh test environment, and the file cannot
        // be created without it.
        ctx.getDatabasePath(Base.FICHIER).getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath(Base.FICHIER), null);
        v1.execSQL("CREATE TABLE chantiers (id TEXT PRIMARY KEY, nom TEXT)");
        v1.execSQL("CREATE TABLE reserves (id TEXT PRIMARY KEY, chantier TEXT, titre TEXT)");
        v1.execSQL("CREATE TABLE factures (id TEXT PRIMARY KEY, chantier TEXT, fournisseur TEXT)");
        v1.execSQL("INSERT INTO reserves VALUES ('r1', 'c1', 'Fissure')");
        v1.execSQL("INSERT INTO factures VALUES ('f1', 'c1', 'Négoce')");
        // Setting version 1 makes opening through Base treat the file as an old schema to upgrade,
        // not as a new one to create.
        v1.setVersion(1);
        v1.close();

        SQLiteDatabase db = new Base(ctx).getWritableDatabase();
        assertEquals(2, db.getVersion());
        // The query names the columns added by the upgrade, so it fails outright if any of them is
        // missing; the row check proves the old data was kept.
        Cursor c = db.rawQuery("SELECT titre, photos, envoyee_le, envoyee_doc, corrigee_le FROM reserves", null);
        assertTrue(c.moveToNext());
        assertEquals("Fissure", c.getString(0));
        c.close();
        c = db.rawQuery("SELECT fournisseur, photos FROM factures", null);
        assertTrue(c.moveToNext());
        assertEquals("Négoce", c.getString(0));
        c.close();
        db.close();
    }

    @Test
    public void santeEtRemiseAZero() throws Exception {
        Hote h = new Hote();
        // Before any write, the stats report "jamais" as the last write.
        assertEquals("jamais", new JSONObject(h.pont.stats()).getString("derniereEcriture"));
        assertTrue(h.pont.enregistrer(ETAT));
        JSONObject stats = new JSONObject(h.pont.stats());
        assertTrue(stats.getBoolean("ok"));
        // These counts match the fixture: projects c1 and c2, tasks t1, t2 and t3, devices d1 and
        // d2.
        assertEquals(2, stats.getInt("chantiers"));
        assertEquals(3, stats.getInt("taches"));
        assertEquals(2, stats.getInt("appareils"));
        assertNotEquals("jamais", stats.getString("derniereEcriture"));
        assertTrue(new JSONObject(h.pont.autotest()).getBoolean("ok"));
        JSONObject info = new JSONObject(h.pont.info());
        assertTrue(info.getBoolean("ok"));
        // info reports the same version name as Pont.VERSION and the database path under the app's
        // databases folder.
        assertEquals(Pont.VERSION, info.getString("versionNom"));
        assertTrue(info.getString("base").endsWith("/databases/univoq.db"));
        assertEquals("1.12.0", h.pont.version());

        // After a reset, the reload gives an empty project list flagged amorce true and vide
        // false, and the task count drops to 0.
        assertTrue(h.pont.toutEffacer());
        JSONObject lu = new JSONObject(h.pont.charger());
        assertEquals(0, lu.getJSONArray("chantiers").length());
        assertTrue(lu.getBoolean("amorce"));
        assertFalse(lu.getBoolean("vide"));
        assertEquals(0, new JSONObject(h.pont.stats()).getInt("taches"));
    }
}

/*
 * Persists the web interface's whole state in SQLite and rebuilds it. charger reads every table
 * into one JSON string shaped like the interface state. enregistrer takes that same shape back,
 * upserts every row inside one transaction, then purges the rows the save did not rewrite. Fields
 * with no column of their own travel as one JSON text under the meta key extras, written and read
 * with the same fifteen-key list. The meta keys link the methods: enregistrer and toutEffacer set
 * amorce and maj, autoTest sets autotest, charger reads amorce, and statistiques reads maj and
 * autotest.
 */
package fr.elrara.univoqchantier;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dépôt : la passerelle entre l'interface web et SQLite.
 *
 *  - charger()    : lit toute la base et renvoie un objet au même format que
 *                   l'état de l'interface (chantiers, reserves, budget,
 *                   taches, entreprise, reglages).
 *  - enregistrer(json) : écrit tout l'état d'un coup, en une transaction :
 *                   chaque ligne est remplacée (UPSERT), puis les lignes que
 *                   cet enregistrement n'a pas écrites sont purgées.
 *
 * Les sous-collections portent une colonne "chantier" (id du chantier
 * parent) : c'est ce qui permet de les relier au bon chantier au
 * rechargement.
 */
public class Depot {

    /**
     * Helper from which each method opens its own connection per call; autoTest builds a second,
     * separate instance to check that a value survives reopening.
     */
    private final Base base;
    /**
     * Application context, used to resolve the database file and the photos and documents folders,
     * and handed out by contexte.
     */
    private final Context ctx;

    public Depot(Context ctx) {
        // Keeps the application context rather than the caller's, so the repository does not hold
        // on to the component that created it; Base is built on that same context.
        this.ctx = ctx.getApplicationContext();
        this.base = new Base(this.ctx);
    }

    /** Charge l'état complet pour le renvoyer au JavaScript. */
    public String charger() {
        // The whole read runs in one try. Any failure drops to the catch, which adds erreur and
        // sets vide to true on top of whatever keys were already filled. The finally closes the
        // connection in every case.
        SQLiteDatabase db = base.getReadableDatabase();
        JSONObject etat = new JSONObject();
        try {
            // Réglages (clé/valeur) — on reconstitue le bloc "settings".
            JSONObject reglages = new JSONObject();
            // reglages is a flat key/value table. Loading it into a JSONObject first lets every
            // setting below fall back to a default through optString or optDouble when its key was
            // never saved.
            Cursor c = db.rawQuery("SELECT cle, valeur FROM reglages", null);
            while (c.moveToNext()) reglages.put(c.getString(0), c.getString(1));
            c.close();

            JSONObject settings = new JSONObject();
            settings.put("theme", reglages.optString("theme", "light"));
            // enregistrer stores tva as text through String.valueOf, so 20 becomes "20.0", and
            // optDouble parses it back to 20.0.
            settings.put("tva", reglages.optDouble("tva", 20));
            settings.put("devise", reglages.optString("devise", "\u20ac"));
            String jo = reglages.optString("joursOuvres", "1,2,3,4,5");
            JSONArray joArr = new JSONArray();
            // joursOuvres round-trips as comma-separated integers: "1,2,3,4,5" gives [1,2,3,4,5].
            // Blank pieces are skipped, but a piece that is not an integer throws
            // NumberFormatException and sends the whole load to the catch.
            for (String s : jo.split(","))
                if (!s.trim().isEmpty()) joArr.put(Integer.parseInt(s.trim()));
            settings.put("joursOuvres", joArr);
            // Booleans are stored as the text "1" or "0". Only the exact string "1" reads as true;
            // anything else reads as false.
            settings.put("notifReserves", "1".equals(reglages.optString("notifReserves", "1")));
            settings.put("notifFactures", "1".equals(reglages.optString("notifFactures", "1")));
            settings.put("modeGants", "1".equals(reglages.optString("modeGants", "0")));
            etat.put("settings", settings);
            etat.put("plan", reglages.optString("plan", "pro_full"));
            etat.put("annuel", "1".equals(reglages.optString("annuel", "0")));
            etat.put("view", reglages.optString("view", "board"));
            etat.put("chantierId", reglages.optString("chantierId", ""));
            etat.put("zoom", reglages.optString("zoom", "jour"));
            etat.put("segment", reglages.optString("segment", "artisan"));
            JSONArray cats = new JSONArray();
            String cRaw = reglages.optString("categories", "");
            // Categories are stored joined by |, and enregistrer strips that character from each
            // name first. split takes a regex, hence the escaped pipe. "Divers|Location" gives
            // ["Divers","Location"]. When nothing survives trimming, the four default categories
            // are used instead.
            for (String s : cRaw.split("\\|")) if (!s.trim().isEmpty()) cats.put(s.trim());
            if (cats.length() == 0) { cats.put("Matériaux"); cats.put("Main d’œuvre"); cats.put("Location"); cats.put("Divers"); }
            etat.put("categories", cats);

            // Entreprise
            JSONObject entreprise = new JSONObject();
            // entreprise holds at most the row with id 1. When that row is absent, the entreprise
            // object stays empty, and appareils and journal, which are read only inside this
            // branch, are not loaded.
            c = db.rawQuery("SELECT type, nom, nom_civil, forme, siret, verifie, adresse, tva, tel, "
                    + "mail, capital, rcs, naf, max_comptes FROM entreprise WHERE id = 1", null);
            if (c.moveToNext()) {
                poserSi(entreprise, "type", c.getString(0));
                poserSi(entreprise, "nom", c.getString(1));
                poserSi(entreprise, "nomCivil", c.getString(2));
                poserSi(entreprise, "forme", c.getString(3));
                poserSi(entreprise, "siret", c.getString(4));
                entreprise.put("verifie", c.getInt(5) == 1);
                poserSi(entreprise, "adresse", c.getString(6));
                poserSi(entreprise, "tva", c.getString(7));
                poserSi(entreprise, "tel", c.getString(8));
                poserSi(entreprise, "mail", c.getString(9));
                poserSi(entreprise, "capital", c.getString(10));
                poserSi(entreprise, "rcs", c.getString(11));
                poserSi(entreprise, "naf", c.getString(12));
                // A NULL max_comptes reads as 10, the same default enregistrer writes when
                // maxComptes is missing.
                entreprise.put("maxComptes", c.isNull(13) ? 10 : c.getInt(13));
                // Appareils
                JSONArray devices = new JSONArray();
                // rowid order reflects the last save: each REPLACE there re-inserted its row with
                // a new rowid, in the order the array was walked.
                Cursor d = db.rawQuery("SELECT id, nom, dernier, actif FROM appareils ORDER BY rowid", null);
                while (d.moveToNext()) {
                    JSONObject o = new JSONObject();
                    o.put("id", d.getString(0));
                    poserSi(o, "nom", d.getString(1));
                    poserSi(o, "dernier", d.getString(2));
                    o.put("actif", d.getInt(3) == 1);
                    devices.put(o);
                }
                d.close();
                entreprise.put("devices", devices);
                // Journal
                JSONArray journal = new JSONArray();
                // Journal entries come back sorted on ordre, which enregistrer sets to each
                // entry's array index.
                d = db.rawQuery("SELECT date, quoi FROM journal ORDER BY ordre", null);
                while (d.moveToNext()) {
                    JSONObject o = new JSONObject();
                    poserSi(o, "date", d.getString(0));
                    poserSi(o, "quoi", d.getString(1));
                    journal.put(o);
                }
                d.close();
                entreprise.put("journal", journal);
            }
            c.close();
            etat.put("entreprise", entreprise);

            // Intervenants
            JSONArray interv = new JSONArray();
            // Only id is written unconditionally. poserSi leaves out NULL columns, so fields saved
            // empty are absent from the JSON rather than null.
            c = db.rawQuery("SELECT id, nom, societe, metier, tel, mail, couleur "
                    + "FROM intervenants ORDER BY rowid", null);
            while (c.moveToNext()) {
                JSONObject o = new JSONObject();
                o.put("id", c.getString(0));
                poserSi(o, "nom", c.getString(1));
                poserSi(o, "societe", c.getString(2));
                poserSi(o, "metier", c.getString(3));
                poserSi(o, "tel", c.getString(4));
                poserSi(o, "mail", c.getString(5));
                poserSi(o, "couleur", c.getString(6));
                interv.put(o);
            }
            c.close();
            etat.put("intervenants", interv);

            // Chantiers et leurs sous-collections
            JSONArray chantiers = new JSONArray();
            c = db.rawQuery("SELECT id, nom, client, adresse, statut, debut, fin, couleur "
                    + "FROM chantiers ORDER BY rowid", null);
            // Each chantier triggers four queries, filtered by its id in the chantier column. Rows
            // pointing at a chantier id that is not in this table are never returned here;
            // statistiques counts them as orphans.
            while (c.moveToNext()) {
                JSONObject ch = new JSONObject();
                String cid = c.getString(0);
                ch.put("id", cid);
                poserSi(ch, "nom", c.getString(1));
                poserSi(ch, "client", c.getString(2));
                poserSi(ch, "adresse", c.getString(3));
                poserSi(ch, "statut", c.getString(4));
                poserSi(ch, "debut", c.getString(5));
                poserSi(ch, "fin", c.getString(6));
                poserSi(ch, "couleur", c.getString(7));

                // budget
                JSONArray budget = new JSONArray();
                // Amounts are read as doubles. enregistrer writes 0 for any of them missing from
                // the JSON.
                Cursor b = db.rawQuery("SELECT cat, prevu, engage, paye FROM budget "
                        + "WHERE chantier = ? ORDER BY rowid", new String[]{cid});
                while (b.moveToNext()) {
                    JSONObject o = new JSONObject();
                    poserSi(o, "cat", b.getString(0));
                    o.put("prevu", b.getDouble(1));
                    o.put("engage", b.getDouble(2));
                    o.put("paye", b.getDouble(3));
                    budget.put(o);
                }
                b.close();
                ch.put("budget", budget);

                // taches
                JSONArray taches = new JSONArray();
                b = db.rawQuery("SELECT id, nom, debut, fin, intervenant, avancement "
                        + "FROM taches WHERE chantier = ? ORDER BY rowid", new String[]{cid});
                while (b.moveToNext()) {
                    JSONObject o = new JSONObject();
                    o.put("id", b.getString(0));
                    poserSi(o, "nom", b.getString(1));
                    poserSi(o, "debut", b.getString(2));
                    poserSi(o, "fin", b.getString(3));
                    poserSi(o, "intervenant", b.getString(4));
                    // avancement is read as an integer, and enregistrer stores 0 when it is
                    // missing.
                    o.put("avancement", b.getInt(5));
                    taches.put(o);
                }
                b.close();
                ch.put("taches", taches);

                // reserves
                JSONArray reserves = new JSONArray();
                b = db.rawQuery("SELECT id, titre, zone, gravite, statut, intervenant, date, "
                        + "note, photo, photo_fichier, photos, envoyee_le, envoyee_doc, corrigee_le FROM reserves "
                        + "WHERE chantier = ? ORDER BY rowid", new String[]{cid});
                while (b.moveToNext()) {
                    JSONObject o = new JSONObject();
                    o.put("id", b.getString(0));
                    poserSi(o, "titre", b.getString(1));
                    poserSi(o, "zone", b.getString(2));
                    poserSi(o, "gravite", b.getString(3));
                    poserSi(o, "statut", b.getString(4));
                    poserSi(o, "intervenant", b.getString(5));
                    poserSi(o, "date", b.getString(6));
                    poserSi(o, "note", b.getString(7));
                    poserSi(o, "photo", b.getString(8));
                    poserSi(o, "photoFichier", b.getString(9));
                    // photos holds a JSON array as text. A NULL or empty column leaves the key
                    // out, and text that does not parse is dropped silently, so one bad row cannot
                    // fail the load.
                    String photos = b.getString(10);
                    if (photos != null && !photos.isEmpty()) try {
                        o.put("photos", new JSONArray(photos));
                    } catch (Exception ignore) {}
                    // Trace d'envoi (date et document)
                    String envLe = b.getString(11);
                    // The envoyee object is rebuilt from two flat columns, and only when
                    // envoyee_le is non-empty. A stored envoyee_doc without a date is not
                    // returned.
                    if (envLe != null && !envLe.isEmpty()) {
                        JSONObject env = new JSONObject();
                        env.put("le", envLe);
                        poserSi(env, "doc", b.getString(12));
                        o.put("envoyee", env);
                    }
                    poserSi(o, "corrigee", b.getString(13));
                    reserves.put(o);
                }
                b.close();
                ch.put("reserves", reserves);

                // factures
                JSONArray factures = new JSONArray();
                b = db.rawQuery("SELECT id, fournisseur, num, date, montant, tva, cat, statut, "
                        + "echeance, photo, photo_fichier, photos FROM factures "
                        + "WHERE chantier = ? ORDER BY rowid", new String[]{cid});
                while (b.moveToNext()) {
                    JSONObject o = new JSONObject();
                    o.put("id", b.getString(0));
                    poserSi(o, "fournisseur", b.getString(1));
                    poserSi(o, "num", b.getString(2));
                    poserSi(o, "date", b.getString(3));
                    o.put("montant", b.getDouble(4));
                    o.put("tva", b.getDouble(5));
                    poserSi(o, "cat", b.getString(6));
                    poserSi(o, "statut", b.getString(7));
                    poserSi(o, "echeance", b.getString(8));
                    poserSi(o, "photo", b.getString(9));
                    poserSi(o, "photoFichier", b.getString(10));
                    // Same rule as for reserves: the photos key is added only when the text parses
                    // as a JSON array.
                    String photos = b.getString(11);
                    if (photos != null && !photos.isEmpty()) try {
                        o.put("photos", new JSONArray(photos));
                    } catch (Exception ignore) {}
                    factures.put(o);
                }
                b.close();
                ch.put("factures", factures);

                chantiers.put(ch);
            }
            c.close();
            etat.put("chantiers", chantiers);

            // Données complémentaires stockées en JSON dans meta ('extras').
            c = db.rawQuery("SELECT valeur FROM meta WHERE cle = 'extras'", null);
            // The extras JSON is parsed inside its own try, so a corrupt value only loses these
            // extra fields. The load goes on and the cursor is still closed afterwards. Array keys
            // are copied only when present and actually arrays.
            if (c.moveToNext()) try {
                JSONObject ex = new JSONObject(c.getString(0));
                for (String k : new String[]{"modeles", "devis", "facturesCli", "heures", "prix",
                        "clients", "fournisseurs", "offres", "stocks", "dechets",
                        "equipements", "documents", "notesFrais", "societes", "automatisations"}) {
                    JSONArray a = ex.optJSONArray(k);
                    if (a != null) etat.put(k, a);
                }
                if (ex.has("role")) etat.put("role", ex.optString("role", "patron"));
                if (ex.has("agendaMois")) etat.put("agendaMois", ex.optString("agendaMois", ""));
                if (ex.optJSONObject("securite") != null) etat.put("securite", ex.optJSONObject("securite"));
                // Per-chantier extras are keyed by chantier id and merged into the chantier
                // objects built above. A chantier with no entry is left untouched.
                JSONObject exChantiers = ex.optJSONObject("chantiers");
                if (exChantiers != null) {
                    for (int j = 0; j < chantiers.length(); j++) {
                        JSONObject ch = chantiers.optJSONObject(j);
                        if (ch == null) continue;
                        JSONObject extra = exChantiers.optJSONObject(ch.optString("id"));
                        if (extra == null) continue;
                        if (extra.has("clientMail")) ch.put("clientMail", extra.optString("clientMail", ""));
                        if (extra.optJSONObject("lieu") != null) ch.put("lieu", extra.optJSONObject("lieu"));
                        if (extra.optJSONObject("reception") != null) ch.put("reception", extra.optJSONObject("reception"));
                    }
                }
            } catch (Exception ignore) {}
            c.close();
            c = db.rawQuery("SELECT valeur FROM meta WHERE cle = 'amorce'", null);
            // amorce only has to exist; its stored value is never read.
            boolean amorce = c.moveToNext();
            c.close();
            etat.put("amorce", amorce);
            // vide is true only for a base that was never saved to and holds no chantier. After
            // any enregistrer or toutEffacer the amorce row exists, so vide is false even with
            // zero chantiers.
            etat.put("vide", amorce ? false : chantiers.length() == 0);
            etat.put("source", "sqlite");
        } catch (Exception e) {
            try { etat.put("erreur", String.valueOf(e.getMessage())); etat.put("vide", true); } catch (Exception ignore) {}
        } finally {
            db.close();
        }
        return etat.toString();
    }

    /**
     * Enregistre tout l'état dans SQLite en une transaction.
     */
    public boolean enregistrer(String json) {
        // Everything below runs in one transaction. Any exception before setTransactionSuccessful
        // makes endTransaction in the finally roll back every write, so a failed save leaves the
        // previous state in place and returns false.
        SQLiteDatabase db = base.getWritableDatabase();
        db.beginTransaction();
        try {
            // Invalid JSON throws here, before any write, and the method returns false.
            JSONObject etat = new JSONObject(json);

            // Réglages : chaque clé est réécrite (UPSERT).
            JSONObject settings = etat.optJSONObject("settings");
            // Settings are rewritten only when the settings block is present. Each missing field
            // is written with the same default charger would use.
            if (settings != null) {
                regler(db, "theme", settings.optString("theme", "light"));
                regler(db, "tva", String.valueOf(settings.optDouble("tva", 20)));
                regler(db, "devise", settings.optString("devise", "\u20ac"));
                StringBuilder jo = new StringBuilder();
                JSONArray ja = settings.optJSONArray("joursOuvres");
                if (ja != null) for (int i = 0; i < ja.length(); i++) {
                    if (jo.length() > 0) jo.append(",");
                    jo.append(ja.optInt(i));
                }
                // A missing or empty joursOuvres array is stored as "1,2,3,4,5", so it reloads as
                // that five-day default rather than as an empty list.
                regler(db, "joursOuvres", jo.length() == 0 ? "1,2,3,4,5" : jo.toString());
                regler(db, "notifReserves", settings.optBoolean("notifReserves", true) ? "1" : "0");
                regler(db, "notifFactures", settings.optBoolean("notifFactures", true) ? "1" : "0");
                regler(db, "modeGants", settings.optBoolean("modeGants", false) ? "1" : "0");
            }
            // Top-level UI keys are written only when present, so a key left out of the received
            // state keeps its stored value.
            if (etat.has("plan")) regler(db, "plan", etat.optString("plan"));
            if (etat.has("annuel")) regler(db, "annuel", etat.optBoolean("annuel") ? "1" : "0");
            if (etat.has("view")) regler(db, "view", etat.optString("view"));
            if (etat.has("chantierId")) regler(db, "chantierId", etat.optString("chantierId"));
            if (etat.has("zoom")) regler(db, "zoom", etat.optString("zoom"));
            if (etat.has("segment")) regler(db, "segment", etat.optString("segment"));
            JSONArray ca = etat.optJSONArray("categories");
            if (ca != null) {
                StringBuilder cs = new StringBuilder();
                // Any | inside a name is removed so the separator stays unambiguous: ["A|B","C"]
                // is stored as "AB|C" and reloads as ["AB","C"].
                for (int i = 0; i < ca.length(); i++) { if (cs.length() > 0) cs.append("|"); cs.append(ca.optString(i).replace("|", "")); }
                regler(db, "categories", cs.toString());
            }

            // Entreprise (une seule ligne, id=1)
            JSONObject ent = etat.optJSONObject("entreprise");
            if (ent != null) {
                // The single entreprise row is fully replaced. txt turns missing, null or empty
                // fields into SQL NULL, which charger then leaves out.
                ContentValues v = new ContentValues();
                v.put("id", 1);
                v.put("type", ent.optString("type", "individuelle"));
                v.put("nom", txt(ent, "nom"));
                v.put("nom_civil", txt(ent, "nomCivil"));
                v.put("forme", txt(ent, "forme"));
                v.put("siret", txt(ent, "siret"));
                v.put("verifie", booleen(ent.optBoolean("verifie")));
                v.put("adresse", txt(ent, "adresse"));
                v.put("tva", txt(ent, "tva"));
                v.put("tel", txt(ent, "tel"));
                v.put("mail", txt(ent, "mail"));
                v.put("capital", txt(ent, "capital"));
                v.put("rcs", txt(ent, "rcs"));
                v.put("naf", txt(ent, "naf"));
                v.put("max_comptes", ent.optInt("maxComptes", 10));
                db.insertWithOnConflict("entreprise", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                // Appareils
                JSONArray devs = ent.optJSONArray("devices");
                if (devs != null) {
                    for (int i = 0; i < devs.length(); i++) {
                        JSONObject o = devs.optJSONObject(i); if (o == null) continue;
                        ContentValues d = new ContentValues();
                        // A device without an id gets d plus its index, so the third entry becomes
                        // d2.
                        d.put("id", o.optString("id", "d" + i));
                        d.put("nom", txt(o, "nom"));
                        d.put("dernier", txt(o, "dernier"));
                        d.put("actif", booleen(o.optBoolean("actif", true)));
                        db.insertWithOnConflict("appareils", null, d, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
                // appareils is purged even when devices is missing, and a null keep empties it. A
                // missing journal array, by contrast, leaves journal untouched, because its purge
                // sits inside the null check.
                purger(db, "appareils", devs == null ? null : devs.length());
                // Journal (ordre préservé)
                JSONArray jr = ent.optJSONArray("journal");
                if (jr != null) {
                    for (int i = 0; i < jr.length(); i++) {
                        JSONObject o = jr.optJSONObject(i); if (o == null) continue;
                        ContentValues d = new ContentValues();
                        // A journal id joins the index to the absolute hash of date and text,
                        // separated by a dash. An entry that moves to another index therefore gets
                        // a new id, while ordre keeps the array order for charger.
                        d.put("id", "j" + i + "-" + Math.abs((txt(o, "date") + "|" + txt(o, "quoi")).hashCode()));
                        d.put("date", txt(o, "date"));
                        d.put("quoi", txt(o, "quoi"));
                        d.put("ordre", i);
                        db.insertWithOnConflict("journal", null, d, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                    // Keeps only the rows written just above: each REPLACE gave them the highest
                    // rowids.
                    purger(db, "journal", jr.length());
                }
            }

            // Intervenants
            JSONArray intervenants = etat.optJSONArray("intervenants");
            if (intervenants != null) {
                for (int i = 0; i < intervenants.length(); i++) {
                    JSONObject o = intervenants.optJSONObject(i);
                    if (o == null) continue;
                    ContentValues v = new ContentValues();
                    // An intervenant without an id gets i plus its index.
                    v.put("id", o.optString("id", "i" + i));
                    v.put("nom", txt(o, "nom"));
                    v.put("societe", txt(o, "societe"));
                    v.put("metier", txt(o, "metier"));
                    v.put("tel", txt(o, "tel"));
                    v.put("mail", txt(o, "mail"));
                    v.put("couleur", txt(o, "couleur"));
                    db.insertWithOnConflict("intervenants", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                }
                purger(db, "intervenants", intervenants.length());
            }

            // Chantiers + sous-collections
            JSONArray chantiers = etat.optJSONArray("chantiers");
            if (chantiers != null) {
                // Sub-table counters are summed over all chantiers, because each sub-table holds
                // the rows of every chantier and purger needs the total written per table.
                int nbTaches = 0, nbReserves = 0, nbFactures = 0, nbBudget = 0;
                for (int i = 0; i < chantiers.length(); i++) {
                    JSONObject ch = chantiers.optJSONObject(i);
                    if (ch == null) continue;
                    // A chantier without an id gets c plus its index. Its sub-rows carry the same
                    // cid in their chantier column, which is how charger reattaches them.
                    String cid = ch.optString("id", "c" + i);
                    ContentValues v = new ContentValues();
                    v.put("id", cid);
                    v.put("nom", txt(ch, "nom"));
                    v.put("client", txt(ch, "client"));
                    v.put("adresse", txt(ch, "adresse"));
                    v.put("statut", txt(ch, "statut"));
                    v.put("debut", txt(ch, "debut"));
                    v.put("fin", txt(ch, "fin"));
                    v.put("couleur", txt(ch, "couleur"));
                    db.insertWithOnConflict("chantiers", null, v, SQLiteDatabase.CONFLICT_REPLACE);

                    // budget du chantier
                    JSONArray budget = ch.optJSONArray("budget");
                    if (budget != null) {
                        for (int k = 0; k < budget.length(); k++) {
                            JSONObject o = budget.optJSONObject(k);
                            if (o == null) continue;
                            ContentValues b = new ContentValues();
                            b.put("id", cid + "-b" + k);
                            b.put("chantier", cid);
                            b.put("cat", txt(o, "cat"));
                            b.put("prevu", o.optDouble("prevu", 0));
                            b.put("engage", o.optDouble("engage", 0));
                            b.put("paye", o.optDouble("paye", 0));
                            db.insertWithOnConflict("budget", null, b, SQLiteDatabase.CONFLICT_REPLACE);
                            nbBudget++;
                        }
                    }
                    // taches
                    JSONArray taches = ch.optJSONArray("taches");
                    if (taches != null) {
                        for (int k = 0; k < taches.length(); k++) {
                            JSONObject o = taches.optJSONObject(k);
                            if (o == null) continue;
                            ContentValues t = new ContentValues();
                            // A task without an id gets the chantier id, -t and its index,
                            // following the budget pattern; reserves and factures below do the
                            // same with -r and -f.
                            t.put("id", o.optString("id", cid + "-t" + k));
                            t.put("chantier", cid);
                            t.put("nom", txt(o, "nom"));
                            t.put("debut", txt(o, "debut"));
                            t.put("fin", txt(o, "fin"));
                            t.put("intervenant", txt(o, "intervenant"));
                            t.put("avancement", o.optInt("avancement", 0));
                            db.insertWithOnConflict("taches", null, t, SQLiteDatabase.CONFLICT_REPLACE);
                            nbTaches++;
                        }
                    }
                    // reserves
                    JSONArray reserves = ch.optJSONArray("reserves");
                    if (reserves != null) {
                        for (int k = 0; k < reserves.length(); k++) {
                            JSONObject o = reserves.optJSONObject(k);
                            if (o == null) continue;
                            ContentValues r = new ContentValues();
                            r.put("id", o.optString("id", cid + "-r" + k));
                            r.put("chantier", cid);
                            r.put("titre", txt(o, "titre"));
                            r.put("zone", txt(o, "zone"));
                            r.put("gravite", txt(o, "gravite"));
                            r.put("statut", txt(o, "statut"));
                            r.put("intervenant", txt(o, "intervenant"));
                            r.put("date", txt(o, "date"));
                            r.put("note", txt(o, "note"));
                            r.put("photo", txt(o, "photo"));
                            r.put("photo_fichier", txt(o, "photoFichier"));
                            JSONArray ph = o.optJSONArray("photos");
                            // An empty photos array is stored as NULL, which charger reads back as
                            // no photos key.
                            r.put("photos", ph == null || ph.length() == 0 ? null : ph.toString());
                            JSONObject env = o.optJSONObject("envoyee");
                            // envoyee is flattened into two columns, and both are NULL when the
                            // object is absent.
                            r.put("envoyee_le", env == null ? null : txt(env, "le"));
                            r.put("envoyee_doc", env == null ? null : txt(env, "doc"));
                            r.put("corrigee_le", txt(o, "corrigee"));
                            db.insertWithOnConflict("reserves", null, r, SQLiteDatabase.CONFLICT_REPLACE);
                            nbReserves++;
                        }
                    }
                    // factures
                    JSONArray factures = ch.optJSONArray("factures");
                    if (factures != null) {
                        for (int k = 0; k < factures.length(); k++) {
                            JSONObject o = factures.optJSONObject(k);
                            if (o == null) continue;
                            ContentValues f = new ContentValues();
                            f.put("id", o.optString("id", cid + "-f" + k));
                            f.put("chantier", cid);
                            f.put("fournisseur", txt(o, "fournisseur"));
                            f.put("num", txt(o, "num"));
                            f.put("date", txt(o, "date"));
                            f.put("montant", o.optDouble("montant", 0));
                            // A missing tva defaults to 20 here, the same value as the settings
                            // default.
                            f.put("tva", o.optDouble("tva", 20));
                            f.put("cat", txt(o, "cat"));
                            f.put("statut", txt(o, "statut"));
                            f.put("echeance", txt(o, "echeance"));
                            f.put("photo", txt(o, "photo"));
                            f.put("photo_fichier", txt(o, "photoFichier"));
                            JSONArray fph = o.optJSONArray("photos");
                            f.put("photos", fph == null || fph.length() == 0 ? null : fph.toString());
                            db.insertWithOnConflict("factures", null, f, SQLiteDatabase.CONFLICT_REPLACE);
                            nbFactures++;
                        }
                    }
                }
                // On supprime les lignes que l'état reçu n'a pas réécrites.
                purger(db, "chantiers", chantiers.length());
                purger(db, "taches", nbTaches);
                purger(db, "reserves", nbReserves);
                purger(db, "factures", nbFactures);
                purger(db, "budget", nbBudget);
            }
            // Marks the base as saved at least once, which makes charger report vide false from
            // now on.
            reglerMeta(db, "amorce", "1");
            // Sauvegarde des réglages d'interface et données périphériques
            try {
                // Extras are gathered in a nested try: a failure here skips the extras write but
                // still lets the rest of the save commit.
                JSONObject ex = new JSONObject();
                for (String k : new String[]{"modeles", "devis", "facturesCli", "heures", "prix",
                        "clients", "fournisseurs", "offres", "stocks", "dechets",
                        "equipements", "documents", "notesFrais", "societes", "automatisations"}) {
                    JSONArray a = etat.optJSONArray(k);
                    if (a != null) ex.put(k, a);
                }
                // Only chantiers carrying clientMail, lieu or reception get an entry, keyed by
                // their id, mirroring what charger merges back.
                JSONObject ch2 = new JSONObject();
                JSONArray chs = etat.optJSONArray("chantiers");
                if (chs != null) for (int i = 0; i < chs.length(); i++) {
                    JSONObject c2 = chs.optJSONObject(i); if (c2 == null) continue;
                    JSONObject m = new JSONObject();
                    if (c2.has("clientMail")) m.put("clientMail", c2.optString("clientMail", ""));
                    if (c2.optJSONObject("lieu") != null) m.put("lieu", c2.optJSONObject("lieu"));
                    if (c2.optJSONObject("reception") != null) m.put("reception", c2.optJSONObject("reception"));
                    if (m.length() > 0) ch2.put(c2.optString("id"), m);
                }
                if (etat.has("role")) ex.put("role", etat.optString("role", "patron"));
                if (etat.has("agendaMois")) ex.put("agendaMois", etat.optString("agendaMois", ""));
                if (etat.optJSONObject("securite") != null) ex.put("securite", etat.optJSONObject("securite"));
                // The whole extras value is replaced in one write, so any extras key absent from
                // this state is no longer stored afterwards.
                ex.put("chantiers", ch2);
                reglerMeta(db, "extras", ex.toString());
            } catch (Exception ignore) {}
            // trace de mise à jour (lue par statistiques())
            reglerMeta(db, "maj", maintenant());
            // Reached only when every step above succeeded. Returning true from inside the try
            // still runs the finally, which commits and closes.
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Normalises a field for storage: a missing key, JSON null or empty string all give null, so
     * ContentValues stores SQL NULL. Other values are turned into text by optString, so the number
     * 12 becomes "12".
     */
    private static String txt(JSONObject o, String champ) {
        if (o == null || !o.has(champ) || o.isNull(champ)) return null;
        String v = o.optString(champ, null);
        return (v == null || v.isEmpty()) ? null : v;
    }

    private static void poser(JSONObject o, String champ, String v) {
        try {
            if (v == null) o.put(champ, JSONObject.NULL); else o.put(champ, v);
        } catch (Exception ignore) {}
    }

    /**
     * Counterpart of txt when loading: a null value adds no key at all, and a failing put is
     * ignored.
     */
    private static void poserSi(JSONObject o, String champ, String v) {
        if (v != null) try { o.put(champ, v); } catch (Exception ignore) {}
    }

    /** Supprime les lignes que cet enregistrement n'a pas écrites (garde les `keep` dernières). */
    private void purger(SQLiteDatabase db, String table, Integer keep) {
        // total is the current row count of the table; keep is the number of rows this save wrote
        // to it.
        try {
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
            c.moveToNext();
            int total = c.getInt(0);
            c.close();
            // A keep of null or 0 empties the table. Otherwise only the last keep rows by rowid
            // stay: REPLACE gives every row written by this save a new, higher rowid, so the older
            // rows are the ones the state no longer has. E.g. total 8 and keep 5 deletes the 3
            // lowest rowids. Errors are swallowed so a failed purge never aborts the save.
            if (keep == null || keep == 0) {
                db.delete(table, null, null);
            } else if (total > keep) {
                // supprime les (total - keep) lignes les plus anciennes (rowid)
                db.execSQL("DELETE FROM " + table + " WHERE rowid NOT IN "
                        + "(SELECT rowid FROM " + table + " ORDER BY rowid DESC LIMIT " + keep + ")");
            }
        } catch (Exception ignore) {}
    }

    /**
     * Upserts one setting row keyed by cle. A null value writes nothing, so the previous value
     * stays.
     */
    private void regler(SQLiteDatabase db, String cle, String valeur) {
        if (valeur == null) return;
        ContentValues v = new ContentValues();
        v.put("cle", cle);
        v.put("valeur", valeur);
        db.insertWithOnConflict("reglages", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Booleans go to SQLite as 1 or 0, the values charger compares against.
     */
    private static int booleen(boolean v) { return v ? 1 : 0; }

    /**
     * Upserts one meta key/value row; unlike regler, it has no null check.
     */
    private void reglerMeta(SQLiteDatabase db, String cle, String valeur) {
        ContentValues v = new ContentValues();
        v.put("cle", cle);
        v.put("valeur", valeur);
        db.insertWithOnConflict("meta", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Date/heure courante formatée. */
    public static String maintenant() {
        // Day/month/year hour:minute in the French locale. This text is what statistiques reports
        // as the last write.
        return new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.FRANCE)
                .format(new java.util.Date());
    }

    /**
     * Row count of a table, or -1 when the query fails, for instance when the table does not
     * exist.
     */
    private int compter(SQLiteDatabase db, String table) {
        try {
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
            c.moveToNext();
            int n = c.getInt(0);
            c.close();
            return n;
        } catch (Exception e) { return -1; }
    }

    /** Statistiques réelles de la base (version, taille, contenus, intégrité...). */
    public JSONObject statistiques() {
        // A failing single count gives -1 through compter. Any other exception sets ok to false
        // with its message, and the finally closes the connection.
        JSONObject s = new JSONObject();
        SQLiteDatabase db = base.getReadableDatabase();
        try {
            // The engine label carries the Android release string from Build.VERSION, not a SQLite
            // version number.
            s.put("moteur", "SQLite " + Build.VERSION.RELEASE);
            s.put("versionBase", db.getVersion());
            s.put("chantiers", compter(db, "chantiers"));
            s.put("taches", compter(db, "taches"));
            s.put("reserves", compter(db, "reserves"));
            s.put("factures", compter(db, "factures"));
            s.put("budget", compter(db, "budget"));
            s.put("intervenants", compter(db, "intervenants"));
            s.put("appareils", compter(db, "appareils"));
            s.put("journal", compter(db, "journal"));
            s.put("documents", compter(db, "documents"));
            s.put("tables", 12);
            // The database file is resolved from the context, so the size and existence reflect
            // the file on disk.
            java.io.File f = ctx.getDatabasePath(Base.FICHIER);
            s.put("fichier", f.getAbsolutePath());
            s.put("octets", f.exists() ? f.length() : 0);
            s.put("existe", f.exists());
            // dernière écriture
            Cursor m = db.rawQuery("SELECT valeur FROM meta WHERE cle = 'maj'", null);
            // maj is set by enregistrer and toutEffacer; without it the answer is jamais.
            s.put("derniereEcriture", m.moveToNext() ? String.valueOf(m.getString(0)) : "jamais");
            m.close();
            Cursor t = db.rawQuery("SELECT valeur FROM meta WHERE cle = 'autotest'", null);
            // autotest holds the last witness written by autoTest.
            s.put("autotest", t.moveToNext() ? String.valueOf(t.getString(0)) : "non effectué");
            t.close();
            // Stockage multimédia
            long octPhotos = 0;
            // listFiles returns null when the folder is missing, which is counted as zero files
            // and zero bytes.
            java.io.File[] ph = new java.io.File(ctx.getFilesDir(), "photos").listFiles();
            if (ph != null) for (java.io.File fb : ph) octPhotos += fb.length();
            s.put("photosFichiers", ph == null ? 0 : ph.length);
            s.put("photosOctets", octPhotos);
            java.io.File[] dd = new java.io.File(ctx.getFilesDir(), "documents").listFiles();
            s.put("documentsFichiers", dd == null ? 0 : dd.length);
            s.put("orPhelins", compterOrphelins(db));
            s.put("ok", true);
        } catch (Exception e) {
            try { s.put("ok", false); s.put("erreur", String.valueOf(e.getMessage())); } catch (Exception ignore) {}
        } finally {
            db.close();
        }
        return s;
    }

    /** Lignes « orphelines » : tâches, réserves, factures ou budget rattachés à
     * un chantier inexistant. */
    private int compterOrphelins(SQLiteDatabase db) {
        // Counts from the four tables are added up. A table whose query fails adds nothing rather
        // than failing the statistics.
        String[] tables = {"taches", "reserves", "factures", "budget"};
        int total = 0;
        for (String t : tables) {
            try {
                Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + t
                        + " WHERE chantier NOT IN (SELECT id FROM chantiers)", null);
                c.moveToNext();
                total += c.getInt(0);
                c.close();
            } catch (Exception ignore) {}
        }
        return total;
    }

    /**
     * Auto-test de confiance : écrit un témoin, ferme la base, la rouvre dans
     * une nouvelle connexion et vérifie qu'il est relu à l'identique. Prouve
     * que la persistance est réelle sur cet appareil.
     */
    public JSONObject autoTest() {
        JSONObject r = new JSONObject();
        // The witness embeds the current time in milliseconds, so each run writes a value that
        // differs from earlier runs.
        String temoin = "témoin-" + System.currentTimeMillis();
        try {
            // Écriture puis fermeture de la connexion d'écriture
            SQLiteDatabase wdb = base.getWritableDatabase();
            // Written outside any transaction, so the row is committed before this connection is
            // closed.
            reglerMeta(wdb, "autotest", temoin);
            wdb.close();
            // Nouvelle instance de Base, distincte de celle du dépôt
            Base nouvelle = new Base(ctx);
            // Lecture : on rouvre une SQLiteOpenHelper différente
            SQLiteDatabase rdb = nouvelle.getReadableDatabase();
            // relu stays null when no autotest row is found, and is reported as (rien).
            String relu = null;
            Cursor c = rdb.rawQuery("SELECT valeur FROM meta WHERE cle = 'autotest'", null);
            if (c.moveToNext()) relu = c.getString(0);
            c.close();
            rdb.close();
            // Success needs the exact witness back. Any exception instead yields ok false with the
            // exception message.
            boolean ok = temoin.equals(relu);
            r.put("ok", ok);
            r.put("ecrit", temoin);
            r.put("relu", relu == null ? "(rien)" : relu);
            r.put("message", ok
                    ? "Persistance confirmée : écrit, fermé, relu."
                    : "Échec : la valeur relue ne correspond pas.");
        } catch (Exception e) {
            try { r.put("ok", false); r.put("message", "Échec de l'auto-test : " + e.getMessage()); }
            catch (Exception ignore) {}
        }
        return r;
    }

    /** Remet la base à zéro (supprime toutes les données). */
    public boolean toutEffacer() {
        // All deletions share one transaction: a failure rolls them all back, leaves the data as
        // it was, and returns false.
        SQLiteDatabase db = base.getWritableDatabase();
        db.beginTransaction();
        try {
            // Sub-tables are emptied before chantiers. meta is not in the list; only its amorce
            // and maj rows are rewritten below.
            for (String t : new String[]{"taches", "reserves", "factures", "budget",
                    "chantiers", "intervenants", "appareils", "journal",
                    "documents", "entreprise", "reglages"}) {
                db.delete(t, null, null);
            }
            // La base reste marquée comme amorcée après la remise à zéro.
            reglerMeta(db, "amorce", "1");
            // Refreshes maj, so statistiques shows the reset as the last write.
            reglerMeta(db, "maj", maintenant());
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /** Mémorise un document généré. */
    public void tracerDocument(String type, String chantierId, String nom, String fichier, long octets) {
        try {
            // Runs outside any transaction. Errors, including a failed open, are ignored, so the
            // caller gets no signal that tracing failed.
            SQLiteDatabase db = base.getWritableDatabase();
            ContentValues d = new ContentValues();
            // The id is the current time in milliseconds. Two traces in the same millisecond share
            // an id, and the second replaces the first.
            d.put("id", String.valueOf(System.currentTimeMillis()));
            d.put("type", type);
            d.put("chantier", chantierId);
            d.put("nom", nom);
            d.put("fichier", fichier);
            d.put("cree", maintenant());
            d.put("octets", octets);
            db.insertWithOnConflict("documents", null, d, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception ignore) {}
    }

    /** Liste des documents générés, plus récents d'abord, en JSON. */
    public String listerDocuments() {
        // Returns at most the 50 newest documents, newest first by rowid. On any error, the array
        // built so far is returned.
        JSONArray a = new JSONArray();
        try {
            SQLiteDatabase db = base.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT type, nom, fichier, cree, octets, chantier "
                    + "FROM documents ORDER BY rowid DESC LIMIT 50", null);
            while (c.moveToNext()) {
                JSONObject o = new JSONObject();
                o.put("type", c.getString(0));
                o.put("nom", c.getString(1));
                o.put("fichier", c.getString(2));
                o.put("cree", c.getString(3));
                o.put("octets", c.getLong(4));
                // chantier is optional: a document traced without one has no chantier key.
                poserSi(o, "chantier", c.getString(5));
                a.put(o);
            }
            c.close();
            db.close();
        } catch (Exception ignore) {}
        return a.toString();
    }

    /**
     * Same path that statistiques reports as fichier.
     */
    public java.io.File fichierBase() { return ctx.getDatabasePath(Base.FICHIER); }

    public Context contexte() { return ctx; }
}

/*
 * Creates and migrates the app's SQLite database: a fresh install runs every statement of SCHEMA
 * in order, while a database at version 1 gets the columns later added to reserves and factures.
 * onConfigure turns on foreign-key enforcement for every connection, so deleting a chantiers row
 * also removes its budget, taches, reserves and factures rows through ON DELETE CASCADE. The
 * helper is opened by the file name FICHIER and the version VERSION, and raising VERSION is what
 * makes the framework call onUpgrade on existing installs.
 */
package fr.elrara.univoqchantier;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schéma de la base SQLite.
 */
public class Base extends SQLiteOpenHelper {

    /**
     * Raising this value makes the framework call onUpgrade for databases stored at a lower
     * version. Any new column must then also be added in onUpgrade, because onCreate runs only on
     * an empty database.
     */
    public static final int VERSION = 2;
    public static final String FICHIER = "univoq.db";

    public Base(Context ctx) {
        // The null factory argument means the default cursor factory is used.
        super(ctx, FICHIER, null, VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Les clés étrangères (ON DELETE CASCADE) ne sont pas activées
        // par défaut sous Android : on les active explicitement.
        db.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * onCreate runs these statements in array order, so chantiers is created before the tables
     * that reference it and each index after its table. The CHECK on entreprise accepts only id 1,
     * so inserting a row with any other id fails. Dates and ids are stored as TEXT and amounts as
     * REAL.
     */
    private static final String[] SCHEMA = {
        // ── Méta-données ────────────────────────────────────────────────
        "CREATE TABLE meta (cle TEXT PRIMARY KEY, valeur TEXT)",

        // ── Réglages ────────────────────────────────────────────────────
        "CREATE TABLE reglages (cle TEXT PRIMARY KEY, valeur TEXT)",

        // ── Fiche entreprise (une seule ligne, id = 1) ──────────────────
        "CREATE TABLE entreprise ("
      + "  id INTEGER PRIMARY KEY CHECK (id = 1),"
      + "  type TEXT, nom TEXT, nom_civil TEXT, forme TEXT, siret TEXT, "
      + " verifie INTEGER DEFAULT 0,"
      + " adresse TEXT, tva TEXT, tel TEXT, mail TEXT, "
      + " capital TEXT, rcs TEXT, naf TEXT, max_comptes INTEGER DEFAULT 10"
      + ")",

        // ── Appareils reliés au compte ──────────────────────────────────
        "CREATE TABLE appareils ("
      + "  id TEXT PRIMARY KEY, nom TEXT, dernier TEXT, actif INTEGER DEFAULT 1"
      + ")",

        // ── Journal d'activité du compte ────────────────────────────────
        "CREATE TABLE journal ("
      + "  id TEXT PRIMARY KEY, date TEXT, quoi TEXT, ordre INTEGER DEFAULT 0"
      + ")",

        // ── Intervenants ────────────────────────────────────────────────
        "CREATE TABLE intervenants ("
      + "  id TEXT PRIMARY KEY, nom TEXT, societe TEXT, metier TEXT, "
      + " tel TEXT, mail TEXT, couleur TEXT"
      + ")",

        // ── Chantiers ───────────────────────────────────────────────────
        "CREATE TABLE chantiers ("
      + "  id TEXT PRIMARY KEY, nom TEXT, client TEXT, adresse TEXT, statut TEXT, "
      + " debut TEXT, fin TEXT, couleur TEXT"
      + ")",

        // ── Lignes budgétaires (prévu / engagé / payé) ──────────────────
        "CREATE TABLE budget ("
      + "  id TEXT PRIMARY KEY, chantier TEXT NOT NULL REFERENCES chantiers(id) ON DELETE CASCADE, "
      + " cat TEXT, prevu REAL DEFAULT 0, engage REAL DEFAULT 0, paye REAL DEFAULT 0"
      + ")",

        // ── Tâches du planning ──────────────────────────────────────────
        "CREATE TABLE taches ("
      + "  id TEXT PRIMARY KEY, chantier TEXT NOT NULL REFERENCES chantiers(id) ON DELETE CASCADE, "
      + " nom TEXT, debut TEXT, fin TEXT, intervenant TEXT, avancement INTEGER DEFAULT 0"
      + ")",

        // ── Réserves (anomalies à lever avant livraison) ────────────────
        "CREATE TABLE reserves ("
      + "  id TEXT PRIMARY KEY, chantier TEXT NOT NULL REFERENCES chantiers(id) ON DELETE CASCADE, "
      + " titre TEXT, zone TEXT, gravite TEXT, statut TEXT, intervenant TEXT, "
      + " date TEXT, note TEXT, photo TEXT, photo_fichier TEXT, photos TEXT, "
      + " envoyee_le TEXT, envoyee_doc TEXT, corrigee_le TEXT"
      + ")",

        // ── Factures d'achats (rattachées à un chantier) ────────────────
        "CREATE TABLE factures ("
      + "  id TEXT PRIMARY KEY, chantier TEXT NOT NULL REFERENCES chantiers(id) ON DELETE CASCADE, "
      + " fournisseur TEXT, num TEXT, date TEXT, montant REAL DEFAULT 0, tva REAL DEFAULT 20, "
      + " cat TEXT, statut TEXT, echeance TEXT, photo TEXT, photo_fichier TEXT, photos TEXT"
      + ")",

        // ── Index des documents ─────────────────────────────────────────
        "CREATE TABLE documents ("
      + "  id TEXT PRIMARY KEY, type TEXT, chantier TEXT, nom TEXT, fichier TEXT, "
      + " cree TEXT, octets INTEGER DEFAULT 0"
      + ")",

        // index sur les clés étrangères et le statut
        "CREATE INDEX idx_taches_chantier ON taches(chantier)",
        "CREATE INDEX idx_reserves_chantier ON reserves(chantier)",
        "CREATE INDEX idx_factures_chantier ON factures(chantier)",
        "CREATE INDEX idx_budget_chantier ON budget(chantier)",
        "CREATE INDEX idx_chantiers_statut ON chantiers(statut)",
    };

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The framework wraps onCreate in a transaction, so a statement that throws leaves no
        // partial schema behind.
        for (String sql : SCHEMA) db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int ancienne, int nouvelle) {
        // A database already at version 2 skips this block. Each ajouter call is independent, so a
        // version 1 database that already has some of these columns still gets the missing ones.
        if (ancienne < 2) {
            // v1 créait 'reserves' et 'factures' sans certaines colonnes : on les ajoute si absentes
            ajouter(db, "reserves", "photos TEXT");
            ajouter(db, "reserves", "envoyee_le TEXT");
            ajouter(db, "reserves", "envoyee_doc TEXT");
            ajouter(db, "reserves", "corrigee_le TEXT");
            // This is the only column added to factures. The other four go to reserves.
            ajouter(db, "factures", "photos TEXT");
        }
        // descente de version : recréer le schéma
        if (ancienne > nouvelle) onCreate(db);
    }

    /**
     * The table and column text are concatenated straight into the SQL, so only constant strings
     * like those above should be passed. Any failure is ignored, whether the column already exists
     * or not, and the upgrade carries on.
     */
    private void ajouter(SQLiteDatabase db, String table, String colonne) {
        try { db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + colonne); }
        catch (Exception e) { /* colonne déjà présente */ }
    }
}

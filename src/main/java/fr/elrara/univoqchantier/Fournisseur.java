/*
 * A content provider that maps content Uris onto files under the app's filesDir or cacheDir so
 * that other apps can open them. adresse builds the Uri from a File by putting a one-letter
 * prefix, f or c, before the relative path, and resoudre reverses that mapping. openFile, query
 * and getType all work from the path, while insert, delete and update do nothing.
 */
package fr.elrara.univoqchantier;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Expose les fichiers prives de l'application (photos, documents...)
 * via des adresses content://. Limite a l'espace filesDir/cacheDir.
 */
public class Fournisseur extends ContentProvider {
    /**
     * adresse builds every Uri with this authority, and the provider only receives Uris that carry
     * it.
     */
    public static final String AUTORITE = "fr.elrara.univoqchantier.fichiers";

    /** Construit l'adresse content:// d'un fichier interne (filesDir ou cacheDir). */
    public static Uri adresse(Context ctx, File f){
        String chemin = f.getAbsolutePath();
        String filesDir = ctx.getFilesDir().getAbsolutePath();
        String cacheDir = ctx.getCacheDir().getAbsolutePath();
        // For example, filesDir/photos/a.jpg becomes .../f/photos/a.jpg. A file outside both
        // directories yields null.
        if(chemin.startsWith(filesDir)) return Uri.parse("content://"+AUTORITE+"/f"+chemin.substring(filesDir.length()));
        if(chemin.startsWith(cacheDir)) return Uri.parse("content://"+AUTORITE+"/c"+chemin.substring(cacheDir.length()));
        return null;
    }

    @Override public boolean onCreate(){ return true; }
    @Override public String getType(Uri uri){
        // The type is chosen from the lower-cased path extension alone. Unknown extensions fall
        // back to a generic binary type.
        String p = uri.getPath()==null?"":uri.getPath().toLowerCase();
        if(p.endsWith(".pdf")) return "application/pdf";
        if(p.endsWith(".csv")) return "text/csv";
        if(p.endsWith(".json")) return "application/json";
        if(p.endsWith(".txt")) return "text/plain";
        if(p.endsWith(".png")) return "image/png";
        if(p.endsWith(".jpg")||p.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    /** Resout l'adresse /f.../... en File reel, protege contre la traversee (..). */
    private File resoudre(Uri uri){
        String p = uri.getPath();
        if(p==null || p.length()<3) return null;
        // Index 1 is the prefix letter after the leading slash, and any letter other than c
        // resolves under filesDir. For /f/photos/a.jpg, rel is /photos/a.jpg.
        char type = p.charAt(1);
        String rel = p.substring(2);
        if(rel.contains("..")) return null; // anti traversee de dossier
        File racine = ('c'==type) ? getContext().getCacheDir() : getContext().getFilesDir();
        return new File(racine, rel);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = resoudre(uri);
        if(f==null) throw new FileNotFoundException("Adresse inconnue : "+uri);
        // fichier absent : on cree le dossier parent si besoin
        if(!f.exists()){
            File parent = f.getParentFile();
            if(parent!=null && !parent.exists()) parent.mkdirs();
        }
        // Only the exact mode string w gets create and write access, and empties an existing file
        // first. Every other mode, including rw or wt, opens read-only.
        int modeAcces = "w".equals(mode) ? (ParcelFileDescriptor.MODE_CREATE|ParcelFileDescriptor.MODE_WRITE_ONLY|ParcelFileDescriptor.MODE_TRUNCATE) : ParcelFileDescriptor.MODE_READ_ONLY;
        return ParcelFileDescriptor.open(f, modeAcces);
    }

    /** Permet de lire le nom et la taille du fichier sans l'ouvrir entierement. */
    @Override public Cursor query(Uri uri, String[] cols, String sel, String[] selArgs, String ordre){
        File f = resoudre(uri);
        if(f==null) return null;
        // The requested columns, selection and sort order are ignored, and one row with name and
        // byte length is always returned. File.length gives 0 for a file that does not exist.
        String[] colonnes = {android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE};
        MatrixCursor cur = new MatrixCursor(colonnes, 1);
        cur.addRow(new Object[]{ f.getName(), f.length() });
        return cur;
    }

    @Override public Uri insert(Uri u, ContentValues v){ return null; }
    @Override public int delete(Uri u, String s, String[] a){ return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a){ return 0; }
}

/*
 * Turns a PDF into a JSON result for the caller. lire extracts the embedded text and renders the
 * first page to a bitmap. It runs OCR on that bitmap when the text is nearly empty, then saves the
 * bitmap as a JPEG under filesDir/photos and adds a thumbnail. importerDepuisUri copies a content
 * Uri into a temporary cache file, hands it to lire and deletes the copy afterwards, while the
 * saved JPEG stays. Failures are reported inside the object as ok=false with a raison rather than
 * thrown.
 */
package fr.elrara.univoqchantier;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Recoit un document PDF depuis le telephone, extrait le texte (puis OCR si
 * le PDF est une image), rend un apercu JPEG et renvoie tout.
 */
public class Facture {
    private final Context ctx;
    /**
     * Keeps the application context so the object can outlive the calling screen.
     */
    public Facture(Context ctx){ this.ctx = ctx.getApplicationContext(); }

    /** Lit un document PDF -> texte + apercu + fichier. */
    public JSONObject lire(File src, String nomChoisi){
        JSONObject r = new JSONObject();
        PdfRenderer renderer = null;
        ParcelFileDescriptor pfd = null;
        try {
            // A missing file, a null file and a zero-length file all stop here before any reading.
            if(src==null || !src.exists() || src.length()==0){
                r.put("ok",false).put("raison","Fichier introuvable ou vide"); return r;
            }
            String texte = LecturePdf.extraire(Files.readAllBytes(src.toPath()));
            // lignes counts newline-separated lines and is 0 for empty text. texteVide is true
            // when the trimmed text has fewer than 12 characters, which is the same threshold that
            // triggers OCR below.
            r.put("ok",true).put("nom",(nomChoisi!=null&&!nomChoisi.isEmpty())?nomChoisi:src.getName())
             .put("type","pdf").put("octets",src.length()).put("taille",Pdf.taille(src))
             .put("texte",texte).put("lignes", texte.length()==0?0:texte.split("\n").length)
             .put("texteVide", texte.trim().length()<12);
            // Apercu image (premiere page) + OCR si le PDF est scanne (image)
            try {
                pfd = ParcelFileDescriptor.open(src, ParcelFileDescriptor.MODE_READ_ONLY);
                renderer = new PdfRenderer(pfd);
                r.put("pages", renderer.getPageCount());
                if(renderer.getPageCount()>0){
                    PdfRenderer.Page page = renderer.openPage(0);
                    // The scale caps the longest side at 1600 pixels and never enlarges beyond 2x.
                    // A 612x792 page gives min(2, 2.02)=2 and a 1224x1584 bitmap, while 595x842
                    // gives 1.90 and a 1131x1600 bitmap. Math.max(1,...) keeps each dimension at
                    // least 1 pixel.
                    Bitmap bmp;
                    try {
                        float sc = Math.min(2f, 1600f/ Math.max(page.getWidth(),page.getHeight()));
                        bmp = Bitmap.createBitmap(Math.max(1,Math.round(page.getWidth()*sc)),
                                                  Math.max(1,Math.round(page.getHeight()*sc)),
                                                  Bitmap.Config.ARGB_8888);
                        // Painting white first keeps any unpainted page areas white in the JPEG,
                        // which has no alpha channel.
                        bmp.eraseColor(Color.WHITE);
                        page.render(bmp,null,null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    } finally {
                        // PdfRenderer allows only one open page at a time, so the page is closed
                        // as soon as it has been rendered, or has failed to.
                        page.close();
                    }
                    // Factures scannees (image) : reconnaissance de texte sur l'image
                    if(texte.trim().length()<12){
                        try {
                            String ocr = new Ocr(ctx).lire(bmp);
                            if(ocr!=null && ocr.trim().length()>0){
                                // OCR output replaces texte and lignes. The keys ocr, mots,
                                // montants and feuille are only added on this path.
                                r.put("texte",ocr).put("lignes", ocr.split("\n").length)
                                 .put("texteVide", ocr.trim().length()<12)
                                 .put("ocr",true).put("mots", Ocr.mots(ocr))
                                 .put("montants", Ocr.montants(ocr))
                                 .put("feuille", Ocr.feuilleRecadree());
                            } else {
                                // Uses Ocr's last error message when it is non-empty, and
                                // otherwise a generic reason.
                                r.put("ocr",false).put("raisonOcr", Ocr.derniereErreur().length()>0?Ocr.derniereErreur():"Aucun texte reconnu sur la page");
                            }
                        } catch(Throwable ocrErr){ r.put("ocr",false).put("raisonOcr","Scanner indisponible : "+ocrErr.getMessage()); }
                    }
                    // The JPEG goes under filesDir rather than the cache, and fichier is returned
                    // relative to filesDir as photos/<name>.
                    File dir = new File(ctx.getFilesDir(),"photos"); if(!dir.exists()) dir.mkdirs();
                    File out = new File(dir,"facture-"+System.currentTimeMillis()+".jpg");
                    FileOutputStream fos = new FileOutputStream(out);
                    bmp.compress(Bitmap.CompressFormat.JPEG,78,fos); fos.flush(); fos.close();
                    JSONObject sm = Photos.miniature(bmp);
                    r.put("fichier","photos/"+out.getName()).put("min", sm.optString("data",""))
                     .put("octetsImage", out.length());
                    // The bitmap is recycled last, after both the JPEG and the thumbnail have been
                    // made from it.
                    bmp.recycle();
                }
            } catch(Throwable e){ r.put("apercu","indisponible"); }
            return r;
        } catch(OutOfMemoryError oom){ return erreur(r,"Document trop volumineux pour ce téléphone"); }
        catch(Throwable t){ return erreur(r,"Lecture impossible : "+t.getMessage()); }
        finally {
            // The renderer is closed before the descriptor it reads from. Each close has its own
            // catch so that one failure does not skip the other.
            try { if(renderer!=null) renderer.close(); } catch(Throwable ig){}
            try { if(pfd!=null) pfd.close(); } catch(Throwable ig){}
        }
    }

    /** Importe un document choisi depuis l'interface Android sous un nom
     *  choisi, puis le lit comme une facture. */
    public JSONObject importerDepuisUri(Uri uri, String nomChoisi){
        JSONObject r = new JSONObject();
        File tmp = null;
        try {
            File dir = new File(ctx.getCacheDir(),"import"); if(!dir.exists()) dir.mkdirs();
            // The copy is always named .pdf whatever the source really is, and lire then treats it
            // as a PDF.
            tmp = new File(dir,"facture-"+System.currentTimeMillis()+".pdf");
            InputStream in = ctx.getContentResolver().openInputStream(uri);
            // openInputStream can return null, and that case is reported as a result rather than
            // thrown.
            if(in==null){ return r.put("ok",false).put("raison","Document inaccessible"); }
            OutputStream out = null;
            try {
                out = new FileOutputStream(tmp);
                Sauvegarde.copier(in, out);
                out.flush();
            } finally { in.close(); if(out!=null) out.close(); }
            // lire receives the temporary copy, so when nomChoisi is empty the nom falls back to
            // the facture-<millis>.pdf name.
            JSONObject r2 = lire(tmp, nomChoisi);
            // Echoes nomChoisi back, as an empty string when it is null.
            r2.put("nomChoisi", nomChoisi==null?"":nomChoisi);
            return r2;
        } catch(OutOfMemoryError oom){ return erreur(r,"Document trop volumineux pour ce téléphone"); }
        catch(Throwable t){ return erreur(r,"Lecture impossible : "+t.getMessage()); }
        finally { if(tmp!=null && tmp.exists()) tmp.delete(); }
    }

    /**
     * Marks the given object as failed in place and returns it, so fields already set, such as nom
     * or texte, stay next to the error.
     */
    private static JSONObject erreur(JSONObject r, String raison){ try{ r.put("ok",false).put("raison",raison); }catch(Throwable x){} return r; }
}

/*
 * Exercises PDF output and invoice import. Documents built from JSON blocks are written under
 * files/documents and rendered back with PDFBox to count dark pixels. Invoices are picked through
 * the bridge and returned under the "facture" key, either from a PDF's text layer, through OCR
 * when the PDF holds only a scan, or from a photo. A hand-built one-page PDF feeds both the import
 * path and direct checks of the text rules in LecturePdf.extraire.
 */
package fr.elrara.univoqchantier;

import static org.junit.Assert.*;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.Deflater;

@RunWith(RobolectricTestRunner.class)
public class PdfTest {

    /** Un PDF d'une page ecrit a la main : police Helvetica et flux de contenu FlateDecode. */
    static byte[] pdfTexte(String contenu) throws Exception {
        // The content is deflated in one call into a fixed buffer, and n, the compressed size,
        // becomes the stream's /Length so the reader stops at the right byte.
        Deflater d = new Deflater();
        // ISO-8859-1 maps each char to one byte, so octal escapes such as \351 and the header text
        // stay byte-exact.
        d.setInput(contenu.getBytes(StandardCharsets.ISO_8859_1));
        d.finish();
        byte[] tampon = new byte[8192];
        int n = d.deflate(tampon);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("%PDF-1.4\n1 0 obj <</Type/Catalog/Pages 2 0 R>> endobj\n"
                + "2 0 obj <</Type/Pages/Kids[3 0 R]/Count 1>> endobj\n"
                + "3 0 obj <</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>> endobj\n"
                + "4 0 obj <</Type/Font/Subtype/Type1/BaseFont/Helvetica>> endobj\n"
                + "5 0 obj <</Length " + n + "/Filter/FlateDecode>>\nstream\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(tampon, 0, n);
        out.write("\nendstream\nendobj\ntrailer <</Root 1 0 R/Size 6>>\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    /**
     * N\260 is an octal escape that must come out as the degree sign. In the TJ arrays, the -250
     * and -300 offsets are expected to become spaces, while the small 20 kern joins Mont and ant.
     * Each 0 -40 Td starts a new line.
     */
    private static final String FACTURE = "BT /F1 24 Tf 72 760 Td (FACTURE N\\260 42) Tj 0 -40 Td "
            + "[(Total)-250(TTC)] TJ 0 -40 Td [(Mont)20(ant)-300(1234,50)] TJ ET";

    @Test
    public void pdfComposeUnDocumentDePlusieursPages() throws Exception {
        Hote h = new Hote();
        File photo = OcrTest.photoDeFeuille(h.act.getFilesDir(), "Photo du chantier");
        JSONArray lignes = new JSONArray();
        // Sixty table rows, on top of the key block and the image, push the document past one
        // page.
        for (int i = 0; i < 60; i++) lignes.put(new JSONArray().put("Poste " + i).put(i + ",00 €"));
        JSONObject doc = new JSONObject()
                .put("entreprise", new JSONObject().put("nom", "Bati Ouest").put("siret", "81234567600017"))
                .put("titre", "Procès-verbal de réception")
                .put("blocs", new JSONArray()
                        .put(new JSONObject().put("t", "cles").put("lignes", new JSONArray()
                                .put(new JSONObject().put("k", "Client").put("v", "M. Durand"))))
                        .put(new JSONObject().put("t", "image").put("fichier", photo.getAbsolutePath()).put("legende", "Façade"))
                        .put(new JSONObject().put("t", "tableau").put("entetes", new JSONArray().put("Poste").put("Montant"))
                                .put("lignes", lignes)));
        // pdf answers directly with a JSON string instead of replying through h.reponse.
        JSONObject r = new JSONObject(h.pont.pdf(doc.toString(), "pv-reception"));
        assertTrue(r.toString(), r.getBoolean("ok"));
        File f = new File(r.getString("fichier"));
        assertEquals(new File(h.act.getFilesDir(), "documents/pv-reception.pdf"), f);
        try (PDDocument lu = Loader.loadPDF(f)) {
            assertTrue(lu.getNumberOfPages() > 1);
            // Rendering at scale 1 gives an A4 page 842 pixels high, so this counts dark pixels
            // over the whole first page.
            assertTrue(sombres(new PDFRenderer(lu).renderImage(0), 842) > 1000);
        }
        JSONObject liste = new JSONArray(h.pont.documents()).getJSONObject(0);
        assertEquals("PDF", liste.getString("type"));
        assertEquals("pv-reception.pdf", liste.getString("nom"));

        // A name with parent-directory segments must still land directly in documents, and the
        // returned name must hold no slash.
        JSONObject autre = new JSONObject(h.pont.pdf(doc.toString(), "../../secret/x"));
        assertTrue(autre.getBoolean("ok"));
        assertEquals(new File(h.act.getFilesDir(), "documents"), new File(autre.getString("fichier")).getParentFile());
        assertFalse(autre.getString("nom").contains("/"));
    }

    /** Pixels sombres de la page rendue, du haut jusqu'a la hauteur fin. */
    private static int sombres(BufferedImage page, int fin) {
        int n = 0;
        for (int y = 0; y < fin; y++) for (int x = 0; x < page.getWidth(); x++)
            if ((page.getRGB(x, y) & 0xff) < 128) n++;
        return n;
    }

    @Test
    public void unParagrapheSuitSurLaPageSuivanteEnNoirSousLeFiligrane() throws Exception {
        Hote h = new Hote();
        JSONObject doc = new JSONObject().put("titre", "Compte rendu").put("filigrane", new JSONArray().put("BROUILLON"))
                .put("blocs", new JSONArray().put(new JSONObject().put("t", "para").put("texte", "Travaux du jour. ".repeat(1000))));
        JSONObject r = new JSONObject(h.pont.pdf(doc.toString(), "brouillon"));
        try (PDDocument lu = Loader.loadPDF(new File(r.getString("fichier")))) {
            assertTrue(lu.getNumberOfPages() > 1);
            // Only the top 120 rows of page two are scanned; more than 1000 dark pixels there show
            // that the continued text is drawn dark despite the watermark.
            assertTrue(sombres(new PDFRenderer(lu).renderImage(1), 120) > 1000);
        }
    }

    @Test
    public void factureImporteeDepuisUnPdfTexte() throws Exception {
        Hote h = new Hote();
        File pdf = new File(h.act.getCacheDir(), "facture-negoce.pdf");
        Files.write(pdf.toPath(), pdfTexte(FACTURE));
        // choisirFacture opens a picker and h.repondre answers it with the file; the result then
        // arrives under the "facture" key.
        h.pont.choisirFacture();
        h.repondre(Hote.OK, pdf);
        JSONObject r = h.reponse("facture");
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals("pdf", r.getString("type"));
        assertEquals("facture-negoce.pdf", r.getString("nom"));
        assertTrue(r.getString("texte").contains("Total TTC"));
        assertEquals(1, r.getInt("pages"));
        // The PDF is also stored as a JPEG under photos, with a path relative to the files
        // directory, and min carries an inline thumbnail.
        assertTrue(r.getString("fichier").matches("photos/facture-\\d+\\.jpg"));
        assertTrue(new File(h.act.getFilesDir(), r.getString("fichier")).length() > 0);
        assertTrue(r.getString("min").startsWith("data:image/jpeg;base64,"));
    }

    @Test
    public void factureScanneeLueParOcr() throws Exception {
        Hote h = new Hote();
        File photo = OcrTest.photoDeFeuille(h.act.getCacheDir(), "FACTURE NEGOCE", "TOTAL TTC 1 234,50");
        File pdf = new File(h.act.getCacheDir(), "scan.pdf");
        // This PDF holds only an image and no text operators, so any text in the reply has to come
        // from OCR.
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            try (PDPageContentStream flux = new PDPageContentStream(doc, page)) {
                flux.drawImage(JPEGFactory.createFromByteArray(doc, Files.readAllBytes(photo.toPath())), 0, 0, 595, 765);
            }
            doc.save(pdf);
        }
        h.pont.choisirFacture();
        h.repondre(Hote.OK, pdf);
        JSONObject r = h.reponse("facture");
        assertTrue(r.toString(), r.getBoolean("ocr"));
        assertTrue(r.getString("texte").contains("TOTAL"));
    }

    @Test
    public void facturePhotoOuAnnulee() throws Exception {
        Hote h = new Hote();
        File photo = OcrTest.photoDeFeuille(h.act.getCacheDir(), "FACTURE NEGOCE", "TOTAL TTC 1 234,50");
        h.pont.choisirFacture();
        h.repondre(Hote.OK, photo);
        JSONObject r = h.reponse("facture");
        assertEquals("image", r.getString("type"));
        assertTrue(r.toString(), r.getBoolean("ocr"));
        assertTrue(r.getString("texte").contains("TOTAL"));

        h.pont.choisirFacture();
        // A cancelled picker must still produce a "facture" reply, with ok false.
        h.repondre(Hote.ANNULE, null);
        assertFalse(h.reponse("facture").getBoolean("ok"));
    }

    @Test
    public void reglesDeLecturePdf() throws Exception {
        String texte = LecturePdf.extraire(pdfTexte(FACTURE));
        assertEquals("FACTURE N\u00b0 42\nTotal TTC\nMontant 1234,50", texte);
        // Hex strings are read too: both four-digit and two-digit groups give text, and the Td
        // between the two Tj adds a space.
        assertEquals("Entreprise Hello", LecturePdf.extraire(pdfTexte(
                "BT <0045006E00740072006500700072006900730065> Tj 10 0 Td <48656C6C6F> Tj ET")));
        // The first stream belongs to an image XObject and must be skipped, so only the second
        // stream's text is kept.
        String avecImage = "%PDF-1.4\n1 0 obj <</Type/XObject/Subtype/Image/Length 14>>\nstream\n(SECRET) Tj\nendstream\nendobj\n"
                + "2 0 obj <</Length 14>>\nstream\n(Visible) Tj\nendstream\nendobj\n";
        assertEquals("Visible", LecturePdf.extraire(avecImage.getBytes(StandardCharsets.ISO_8859_1)));
        // Octal \351 becomes é, and the escaped parentheses \050 and \051 become literal ones.
        assertEquals("R\u00e9sum\u00e9 (lot 2)", LecturePdf.extraire(pdfTexte("BT [(R\\351sum\\351 \\050lot 2\\051)] TJ ET")));
        // Empty input and bytes that are not a PDF both yield an empty string rather than an
        // exception.
        assertEquals("", LecturePdf.extraire(new byte[0]));
        assertEquals("", LecturePdf.extraire("bonjour, pas un PDF".getBytes(StandardCharsets.UTF_8)));
    }
}

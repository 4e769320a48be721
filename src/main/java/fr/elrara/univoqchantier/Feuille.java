/*
 * Prepares an 8-bit grayscale photo of a page. preparer first brings the long side into range. It
 * then optionally finds the sheet, straightens it with a perspective transform, enlarges it from
 * the measured text-line height, flattens uneven lighting, binarizes it and corrects skew. Sheet
 * detection works on a copy of about 500 px, where local standard deviation marks detailed areas
 * that morphology joins into clumps whose corners give the quad. quadDepuisMasque, detecter and
 * recadrer share the corner order top-left, bottom-left, bottom-right, top-right. Several steps
 * return their input object unchanged when there is nothing to do, so a result may be the caller's
 * own image.
 */
package fr.elrara.univoqchantier;

import java.util.Arrays;

public final class Feuille {
    /**
     * Grayscale image of l by h pixels stored row by row in g, one byte per pixel; poser keeps
     * only the low 8 bits of v, so callers clamp to 0..255 first.
     */
    public static final class Img {
        public final int l, h;
        public final byte[] g;
        public Img(int l, int h) { this.l = l; this.h = h; this.g = new byte[l * h]; }
        /**
         * Masking with 0xFF reads bytes back as 0..255 instead of negative values.
         */
        public int valeur(int x, int y) { return g[y * l + x] & 0xFF; }
        public void poser(int x, int y, int v) { g[y * l + x] = (byte) v; }
    }

    /**
     * coteMax and coteMin bound the long side; contraste and luminosite feed aplatir; lignesCible
     * is the wanted line height in pixels; aireMini is the minimum sheet area as a fraction of the
     * image; rapportDetail and angleForce are ratios a candidate must beat. production() returns
     * these defaults.
     */
    public static final class Reglages {
        public int coteMax = 2600, coteMin = 1400;
        public float contraste = 1.25f, luminosite = -20f;
        public boolean cadrer = true, egaliser = true, binariser = false;
        public boolean agrandir = false;
        public float agrandirMax = 3.0f, lignesCible = 30f;
        public float aireMini = 0.20f;
        public boolean detailSiClarteFaible = false;
        public float rapportDetail = 1.50f;
        public boolean inclinaison = false;
        public float angleForce = 1.25f;
        public static Reglages production() { return new Reglages(); }
    }

    /**
     * Filled by preparer. lignes is written only when a sheet was cropped with agrandir on, and
     * agrandissement only when an enlargement was then attempted; otherwise both keep their prior
     * values.
     */
    public static final class Etat {
        public boolean feuille = false;
        public float angle = 0f, lignes = 0f, agrandissement = 1f;
    }

    private Feuille() {}

    public static Img preparer(final Img brute, final Reglages reglages, final Etat etat) {
        Img image = brute;
        // A 5200 x 3900 photo with coteMax 2600 becomes 5200*2600/5200 = 2600 by 3900*2600/5200 =
        // 1950, keeping the aspect ratio through integer division.
        if (Math.max(image.l, image.h) > reglages.coteMax) {
            image = reduire(image, Math.max(1, image.l * reglages.coteMax / Math.max(image.l, image.h)), Math.max(1, image.h * reglages.coteMax / Math.max(image.l, image.h)));
        } else if (Math.max(image.l, image.h) < reglages.coteMin) {
            // Small images grow toward coteMin by at most 2.5 times: 1000 x 800 gives factor 1.4
            // and 1400 x 1120. reduire repeats source pixels here, with no interpolation.
            final float facteur = Math.min(2.5f, (float) reglages.coteMin / Math.max(image.l, image.h));
            image = reduire(image, Math.max(1, Math.round(image.l * facteur)), Math.max(1, Math.round(image.h * facteur)));
        }
        boolean feuille = false;
        float angle = 0f;
        if (reglages.cadrer) {
            final int[] quad = detecter(image, reglages);
            if (quad != null) {
                feuille = true;
                // recadrer returns the uncropped image when the quad is under 20 px or the
                // homography is singular, yet feuille stays true.
                image = recadrer(image, quad, reglages.coteMax);
                if (reglages.agrandir) {
                    // Facteur d'agrandissement d'apres la hauteur de lignes
                    // mesuree, pas d'apres le cote de la feuille.
                    final float lignes = reglages.lignesCible > 0f ? hauteurLignes(image) : 0f;
                    float facteur;
                    if (reglages.lignesCible > 0f && lignes > 0f) {
                        facteur = reglages.lignesCible / lignes;
                    } else {
                        // Repli quand la mesure echoue : par cote maximal.
                        facteur = (float) reglages.coteMax / Math.max(image.l, image.h);
                    }
                    if (etat != null) etat.lignes = lignes;
                    // The target side is capped at coteMax, and agrandir further caps the factor
                    // at agrandirMax, so the achieved enlargement can fall short of facteur.
                    if (facteur > 1.05f) {
                        final float ancien = Math.max(image.l, image.h);
                        image = agrandir(image, Math.min(reglages.coteMax, Math.round(facteur * ancien)), reglages.agrandirMax);
                        if (etat != null) {
                            // Ratio of the new long side to the old, e.g. 1800 to 2600 gives about
                            // 1.44; it is 1 when agrandir left the image as it was.
                            etat.agrandissement = Math.max(image.l, image.h) / ancien;
                        }
                    }
                }
            }
        }
        if (reglages.egaliser) image = aplatir(image, reglages.contraste, reglages.luminosite);
        if (reglages.binariser) image = binariser(image);
        if (reglages.inclinaison) {
            // angle gives 0 when no slant clearly beats the upright profile, and the rotation is
            // then skipped.
            angle = angle(image, reglages.angleForce);
            if (angle != 0f) image = tourner(image, angle);
        }
        if (etat != null) {
            etat.feuille = feuille;
            etat.angle = angle;
        }
        return image;
    }

    /** Nombre maximal de pixels apres decodage. */
    public static final long PIXELS_DECODAGE = 12_000_000L;
    public static final int COTE_DECODAGE = 3000;

    /** Facteur d'échantillonnage (puissance de 2) ramenant {@code
     *  largeurSource x hauteurSource} à au plus {@link #PIXELS_DECODAGE} pixels. */
    public static int echantillonnage(final int largeurSource, final int hauteurSource) {
        // Smallest power of two whose square brings the pixel count within budget: 6000 x 4000 is
        // 24 M pixels and 24 M / 4 = 6 M fits, so 2 is returned. Long arithmetic keeps the product
        // of large sides from overflowing.
        int sh = 1;
        while ((long) largeurSource * hauteurSource / ((long) sh * sh) > PIXELS_DECODAGE) sh *= 2;
        return sh;
    }

    /** Échantillonne l'image à au plus {@link #PIXELS_DECODAGE} pixels. */
    public static Img decoder(final Img brute) {
        return decoder(brute, PIXELS_DECODAGE);
    }

    /**
     * Échantillonne l'image par le plus petit facteur puissance de 2 qui
     * la ramène à au plus {@code budgetPixels} pixels.
     */
    public static Img decoder(final Img brute, final long budgetPixels) {
        // Same search as echantillonnage with a caller-chosen budget; echantillonner then keeps
        // every sh-th pixel.
        int sh = 1;
        while ((long) brute.l * brute.h / ((long) sh * sh) > budgetPixels) sh *= 2;
        return echantillonner(brute, sh);
    }

    /**
     * Échantillonne l'image pour que son grand côté ne dépasse pas
     * {@code cote} px.
     */
    public static Img decoderParCote(final Img brute, final int cote) {
        int sc = 1;
        // Integer division decides: a 7000 px long side with cote 3000 gives 3500 at factor 2,
        // still too large, then 1750 at factor 4.
        final int grand = Math.max(brute.l, brute.h);
        while (grand / sc > cote) sc *= 2;
        return echantillonner(brute, sc);
    }

    private static Img echantillonner(final Img brute, final int facteur) {
        // A factor of 1 returns the input object itself.
        if (facteur <= 1) return brute;
        final int l = Math.max(1, brute.l / facteur), h = Math.max(1, brute.h / facteur);
        final Img petite = new Img(l, h);
        for (int y = 0; y < h; y++) for (int x = 0; x < l; x++) {
            // Each output pixel takes the top-left pixel of its facteur by facteur source block,
            // without averaging; the min guards keep indices in range.
            petite.poser(x, y, brute.valeur(Math.min(brute.l - 1, x * facteur), Math.min(brute.h - 1, y * facteur)));
        }
        return petite;
    }

    /**
     * Vrai si l'image est quasi uniforme : bords peu variés ET de teinte
     * proche de celle du centre.
     */
    static boolean uniforme(final Img image) {
        // On a 1000 x 1500 image the border band is 40 px and the centre window spans x 200..800
        // and y 200..1300; both sizes are at least 2 px.
        final int marge = Math.max(2, Math.min(image.l, image.h) * 4 / 100);
        final int coeur = Math.max(2, Math.min(image.l, image.h) * 20 / 100);
        double centre = 0, n = 0;
        for (int y = coeur; y < image.h - coeur; y++) {
            for (int x = coeur; x < image.l - coeur; x++) {
                centre += image.valeur(x, y);
                n++;
            }
        }
        // An image too small to have a centre window counts as uniform, which makes detecter give
        // up.
        if (n == 0) return true;
        centre /= n;
        double somme = 0, carre = 0;
        long compte = 0;
        for (int y = 0; y < image.h; y++) {
            for (int x = 0; x < image.l; x++) {
                final boolean bord = x < marge || y < marge || x >= image.l - marge || y >= image.h - marge;
                if (!bord) continue;
                final double v = image.valeur(x, y);
                somme += v;
                carre += v * v;
                compte++;
            }
        }
        if (compte == 0) return true;
        somme /= compte;
        // Variance as the mean of squares minus the squared mean, clamped at zero against
        // rounding.
        final double variance = Math.max(0, carre / compte - somme * somme);
        // A border mean of 200 with deviation 10 against a centre mean of 180 counts as uniform; a
        // deviation of 25 or a gap of 45 does not.
        return Math.sqrt(variance) < 20 && Math.abs(somme - centre) < 40;
    }

    /**
     * Quatre coins du masque par somme et différence des coordonnées, en
     * coordonnées image (mise à l'échelle du masque plus petit), filtrés par
     * aire et forme. {@code null} si géométrie absurde.
     */
    static int[] quadDepuisMasque(final boolean[] masque, final int largeur, final int hauteur,
                                  final Img source, final float aireMini) {
        int hautGauche = -1, basDroite = -1, basGauche = -1, hautDroite = -1;
        int sommeMin = Integer.MAX_VALUE, diffMin = Integer.MAX_VALUE,
                sommeMax = Integer.MIN_VALUE, diffMax = Integer.MIN_VALUE;
        for (int y = 0; y < hauteur; y++) {
            for (int x = 0; x < largeur; x++) {
                final int p = y * largeur + x;
                if (!masque[p]) continue;
                // Among set pixels, the smallest x+y is top-left, the largest is bottom-right, the
                // smallest x−y is bottom-left and the largest x−y is top-right. Strict comparisons
                // keep the first pixel met in raster order on ties.
                final int somme = x + y, diff = x - y;
                if (somme < sommeMin) { sommeMin = somme; hautGauche = p; }
                if (somme > sommeMax) { sommeMax = somme; basDroite = p; }
                if (diff < diffMin) { diffMin = diff; basGauche = p; }
                if (diff > diffMax) { diffMax = diff; hautDroite = p; }
            }
        }
        // An empty mask has no corner; a single set pixel makes all four corners one point, which
        // the area or shape test then rejects.
        if (hautGauche < 0) return null;
        final int[] d = {hautGauche, basGauche, basDroite, hautDroite};
        final double[] cx = new double[4], cy = new double[4];
        for (int i = 0; i < 4; i++) {
            // Mask coordinates are scaled back to the source, e.g. mask x 250 of width 520 on a
            // 2600 px image becomes 1250.
            cx[i] = (d[i] % largeur) * (double) source.l / largeur;
            cy[i] = (d[i] / largeur) * (double) source.h / hauteur;
        }
        final double haut = dist(cx[0], cy[0], cx[3], cy[3]), bas = dist(cx[1], cy[1], cx[2], cy[2]);
        final double gauche = dist(cx[0], cy[0], cx[1], cy[1]), droite = dist(cx[3], cy[3], cx[2], cy[2]);
        // Shoelace formula over the corners taken in the order TL, BL, BR, TR.
        final double aire = Math.abs(cx[0] * cy[1] + cx[1] * cy[2] + cx[2] * cy[3] + cx[3] * cy[0]
                - cy[0] * cx[1] - cy[1] * cx[2] - cy[2] * cx[3] - cy[3] * cx[0]) / 2;
        // The area must lie between aireMini and 96% of the image; with 0.20 on 2600 x 1950 the
        // minimum is 1 014 000 px².
        if (aire < source.l * aireMini * source.h || aire > source.l * 0.96 * source.h) return null;
        // Longer horizontal edge over longer vertical edge must fall strictly between 0.45 and
        // 1.8; max(1.0, …) avoids dividing by zero.
        final double ratio = Math.max(haut, bas) / Math.max(1.0, Math.max(gauche, droite));
        if (ratio <= 0.45 || ratio >= 1.8) return null;
        final int[] quad = new int[8];
        for (int i = 0; i < 4; i++) { quad[i * 2] = (int) Math.round(cx[i]); quad[i * 2 + 1] = (int) Math.round(cy[i]); }
        return quad;
    }

    /** Vrai si l'intérieur du quad est nettement plus clair qu'une couronne juste autour. */
    static boolean feuillePlusClaireQueLeFond(final Img image, final int[] quad, final double elargissement) {
        final double cx = (quad[0] + quad[2] + quad[4] + quad[6]) / 4.0;
        final double cy = (quad[1] + quad[3] + quad[5] + quad[7]) / 4.0;
        double dedans = 0, nDedans = 0;
        for (int y = 0; y < image.h; y += 3) {
            for (int x = 0; x < image.l; x += 3) {
                // Sampling every third pixel, a point counts as inside when, pushed away from the
                // centroid by 1/0.7, it still falls in the quad. That selects the quad shrunk to
                // 70%, which keeps the sheet's edges out of the inner mean.
                if (dedans(quad, cx + (x - cx) / 0.7, cy + (y - cy) / 0.7)) {
                    dedans += image.valeur(x, y);
                    nDedans++;
                }
            }
        }
        // The ring lies between the quad and the quad scaled by 1 + elargissement, 6% larger with
        // the value detecter passes.
        final int[] agrandi = new int[8];
        for (int i = 0; i < 4; i++) {
            agrandi[i * 2] = (int) Math.round(cx + (quad[i * 2] - cx) * (1 + elargissement));
            agrandi[i * 2 + 1] = (int) Math.round(cy + (quad[i * 2 + 1] - cy) * (1 + elargissement));
        }
        double autour = 0, nAutour = 0;
        for (int y = 0; y < image.h; y += 3) {
            for (int x = 0; x < image.l; x += 3) {
                if (dedans(quad, x, y) || !dedans(agrandi, x, y)) continue;
                autour += image.valeur(x, y);
                nAutour++;
            }
        }
        // Fewer than 50 samples on either side means no evidence. Otherwise the inside must be
        // brighter by more than 20 levels: 190 against 165 passes.
        if (nDedans < 50 || nAutour < 50) return false;
        return dedans / nDedans > autour / nAutour + 20;
    }

    /**
     * Even-odd ray casting over the four edges; an edge is tested only when it straddles y, so a
     * horizontal edge never reaches the division.
     */
    private static boolean dedans(final double[] quad, final double x, final double y) {
        boolean dans = false;
        for (int i = 0, j = 3; i < 4; j = i++) {
            final boolean ai = quad[i * 2 + 1] > y, aj = quad[j * 2 + 1] > y;
            if (ai != aj && x < (quad[j * 2] - quad[i * 2]) * (y - quad[i * 2 + 1]) / (quad[j * 2 + 1] - quad[i * 2 + 1]) + quad[i * 2]) dans = !dans;
        }
        return dans;
    }

    private static boolean dedans(final int[] quad, final double x, final double y) {
        boolean dans = false;
        for (int i = 0, j = 3; i < 4; j = i++) {
            final boolean ai = quad[i * 2 + 1] > y, aj = quad[j * 2 + 1] > y;
            if (ai != aj && x < (quad[j * 2] - quad[i * 2]) * (y - quad[i * 2 + 1]) / (quad[j * 2 + 1] - quad[i * 2 + 1]) + quad[i * 2]) dans = !dans;
        }
        return dans;
    }

    public static int[] detecter(final Img image) {
        return detecter(image, Reglages.production());
    }

    public static int[] detecter(final Img image, final Reglages reglages) {
        // Rejects, in turn, a uniform picture, a missing detail quad, a sheet neither lighter nor,
        // when allowed, more detailed than its surroundings, and a quad pressed into the image
        // corners.
        if (uniforme(image)) return null;
        int[] quad = quadDetail(image, reglages.aireMini);
        // La feuille doit etre plus claire que ce qui l'entoure ; a defaut,
        // si les reglages le permettent, plus detaillee que le fond.
        if (quad != null && !feuillePlusClaireQueLeFond(image, quad, 0.06)) {
            quad = reglages.detailSiClarteFaible && feuillePlusDetailleeQueLeFond(image, quad, reglages.rapportDetail) ? quad : null;
        }
        if (quad == null) return null;
        // Il doit y avoir un fond visible autour de la feuille : un quad
        // colle aux bords de l'image est rejete.
        double centreX = (quad[0] + quad[2] + quad[4] + quad[6]) / 4.0, centreY = (quad[1] + quad[3] + quad[5] + quad[7]) / 4.0;
        final double bordure = Math.max(image.l, image.h) * 0.02;
        // Rejected when the top-left corner and the bottom-left x lie within 2% of the longer side
        // from the origin and the left edge, and the bottom-right corner lies as close to the far
        // corner; on a 2000 px image the tolerance is 40 px.
        if (Math.abs(quad[0]) < bordure && Math.abs(quad[1]) < bordure && Math.abs(quad[2]) < bordure
                && Math.abs(quad[4] - image.l) < bordure && Math.abs(quad[5] - image.h) < bordure) return null;
        // Marge de 10 % autour du quad, bornee a l'image.
        final double ajustementBordure = 0.10;
        final int[] resultat = new int[8];
        for (int i = 0; i < 4; i++) {
            // Each corner moves 10% further from the centroid, so a corner 500 px left of centre
            // ends 550 px left, and it is then clamped into the image.
            resultat[i * 2] = (int) Math.round(centreX + (quad[i * 2] - centreX) * (1 + ajustementBordure));
            resultat[i * 2 + 1] = (int) Math.round(centreY + (quad[i * 2 + 1] - centreY) * (1 + ajustementBordure));
            resultat[i * 2] = Math.max(0, Math.min(image.l - 1, resultat[i * 2]));
            resultat[i * 2 + 1] = Math.max(0, Math.min(image.h - 1, resultat[i * 2 + 1]));
        }
        return resultat;
    }

    /**
     * Quad de la feuille d'après l'écart local : les zones détaillées sont
     * reliées par fermeture morphologique, puis on prend les coins de
     * l'union des amas substantiels.
     */
    static int[] quadDetail(final Img image, final float aireMini) {
        // A 2600 x 1950 image gives reduc round(5.2) = 5 and a 520 x 390 copy; neither side drops
        // below 40.
        final int reduc = Math.max(1, Math.round(Math.max(image.l, image.h) / 500f));
        final int l = Math.max(40, image.l / reduc), h = Math.max(40, image.h / reduc);
        final Img petite = reduire(image, l, h);
        // The box radius is a twentieth of the shorter side, at least 3: 19 on 520 x 390.
        final double[] ecart = ecartLocal(petite, Math.max(3, Math.min(l, h) / 20));
        double max = 0;
        for (double e : ecart) if (e > max) max = e;
        // The threshold is 22% of the strongest local deviation but never under 4, so a flat image
        // with a maximum deviation of 10 uses 4.
        final double detail = Math.max(4, max * 0.22);
        final boolean[] actif = new boolean[l * h];
        for (int i = 0; i < ecart.length; i++) actif[i] = ecart[i] > detail;
        // Six dilations then six erosions join detail patches up to about 12 px apart; one erosion
        // and dilation then drop strands thinner than 3 px.
        final boolean[] nuage = morpho(actif, l, h, 1, 6);
        // Union de tous les amas substantiels, pas seulement du plus grand.
        final boolean[] union = new boolean[nuage.length];
        final boolean[] restant = nuage.clone();
        // Clumps under 0.4% of the mask, at least 4 px, end the loop: 811 px on 520 x 390. Each
        // pass removes its clump from restant, so the loop always ends.
        final int minPixels = Math.max(4, (int) (l * 0.004 * h));
        while (true) {
            final boolean[] amas = plusGrande(restant, l, h);
            int n = 0;
            for (final boolean v : amas) if (v) n++;
            if (n < minPixels) break;
            for (int i = 0; i < union.length; i++) { union[i] |= amas[i]; restant[i] &= !amas[i]; }
        }
        int detailTotal = 0;
        for (final boolean v : union) if (v) detailTotal++;
        if (detailTotal == 0) return null;
        return quadDepuisMasque(union, l, h, image, aireMini);
    }

    /** Écart-type LOCAL (boîtes intégrales sur l'image et son carré). */
    static double[] ecartLocal(final Img image, final int rayon) {
        final double[] moyenne = moyenneLocale(image, rayon);
        final Img carre = new Img(image.l, image.h);
        for (int i = 0; i < image.g.length; i++) {
            final int v = image.g[i] & 0xFF;
            // Squares are stored as v²/255 to fit a byte, e.g. 200 becomes 40000/255 = 156; the
            // local mean times 255 below approximates the mean of v².
            carre.g[i] = (byte) (v * v / 255);
        }
        final double[] moyenneCarree = moyenneLocale(carre, rayon);
        final double[] resultat = new double[image.l * image.h];
        for (int i = 0; i < resultat.length; i++) {
            // Standard deviation from E[v²] − E[v]²; truncation in the squared image can make this
            // slightly negative, hence the clamp.
            resultat[i] = Math.sqrt(Math.max(0, moyenneCarree[i] * 255 - moyenne[i] * moyenne[i]));
        }
        return resultat;
    }

    /**
     * Vrai si l'intérieur du quad est nettement plus détaillé (écart local)
     * qu'une mince couronne juste en dehors.
     */
    static boolean feuillePlusDetailleeQueLeFond(final Img image, final int[] quad, final float ratioMin) {
        // Same reduction and radius as quadDetail, so the deviations match its scale; the quad is
        // rescaled into the reduced grid.
        final int reduc = Math.max(1, Math.round(Math.max(image.l, image.h) / 500f));
        final int l = Math.max(40, image.l / reduc), h = Math.max(40, image.h / reduc);
        final double[] ecart = ecartLocal(reduire(image, l, h), Math.max(3, Math.min(l, h) / 20));
        final double[] q = new double[8];
        for (int i = 0; i < 8; i += 2) {
            q[i] = quad[i] * (double) l / image.l;
            q[i + 1] = quad[i + 1] * (double) h / image.h;
        }
        final double cx = (q[0] + q[2] + q[4] + q[6]) / 4, cy = (q[1] + q[3] + q[5] + q[7]) / 4;
        final double[] ext = new double[8];
        for (int i = 0; i < 8; i += 2) {
            ext[i] = cx + (q[i] - cx) * 1.08;
            ext[i + 1] = cy + (q[i + 1] - cy) * 1.08;
        }
        double dedans = 0, nDedans = 0, autour = 0, nAutour = 0;
        for (int y = 0; y < h; y += 2) {
            for (int x = 0; x < l; x += 2) {
                // Inside samples, taken every second pixel, come from the quad shrunk to 80%; ring
                // samples come from between the quad and its 108% enlargement. A pixel is checked
                // for each independently.
                if (dedans(q, cx + (x - cx) / 0.8, cy + (y - cy) / 0.8)) {
                    dedans += ecart[y * l + x];
                    nDedans++;
                }
                if (!dedans(q, x, y) && dedans(ext, x, y)) {
                    autour += ecart[y * l + x];
                    nAutour++;
                }
            }
        }
        if (nDedans < 50 || nAutour < 50) return false;
        // With the default 1.5, an inside deviation of 12 against a ring deviation of 7 passes,
        // since 12 > 10.5.
        return dedans / nDedans > autour / nAutour * ratioMin;
    }

    /**
     * Redresse le quad (haut-gauche, bas-gauche, bas-droite, haut-droite)
     * en rectangle, grand côté borné à {@code coteMax}. Renvoie l'image
     * d'origine si le quad est trop petit ou dégénéré.
     */
    public static Img recadrer(final Img image, final int[] quad, final int coteMax) {
        final double[] cx = new double[4], cy = new double[4];
        for (int i = 0; i < 4; i++) { cx[i] = quad[i * 2]; cy[i] = quad[i * 2 + 1]; }
        // Each output side takes the longer of its two opposite edges, so a keystoned sheet keeps
        // its widest extent.
        final double largeur = Math.max(dist(cx[0], cy[0], cx[3], cy[3]), dist(cx[1], cy[1], cx[2], cy[2]));
        final double hauteur = Math.max(dist(cx[0], cy[0], cx[1], cy[1]), dist(cx[3], cy[3], cx[2], cy[2]));
        if (largeur < 20 || hauteur < 20) return image;
        // The scale only ever shrinks: a 3000 x 2000 quad with coteMax 2600 becomes 2600 x 1733.
        final double echelle = Math.min(1.0, coteMax / Math.max(largeur, hauteur));
        final int l = Math.max(20, (int) Math.round(largeur * echelle));
        final int h = Math.max(20, (int) Math.round(hauteur * echelle));
        // Target corners follow the quad's order. The homography maps output coordinates to source
        // coordinates, so every output pixel gets a value.
        final double[] cible = {0, 0, 0, h, l, h, l, 0};
        final double[] m = homographie(cible, new double[]{cx[0], cy[0], cx[1], cy[1], cx[2], cy[2], cx[3], cy[3]});
        if (m == null) return image;
        final Img resultat = new Img(l, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < l; x++) {
                final double w = m[6] * x + m[7] * y + 1.0;
                // Projective division by w, then bilinear sampling with white outside the source.
                resultat.poser(x, y, bilineaire(image, (m[0] * x + m[1] * y + m[2]) / w, (m[3] * x + m[4] * y + m[5]) / w, 255));
            }
        }
        return resultat;
    }

    /**
     * Homographie envoyant les 4 points {@code de} sur les 4 points
     * {@code vers} (8 coefficients, le 9e valant 1), par pivot de Gauss.
     * {@code null} si le système est singulier.
     */
    static double[] homographie(final double[] de, final double[] vers) {
        final double[][] m = new double[8][9];
        for (int i = 0; i < 4; i++) {
            final double x = de[i * 2], y = de[i * 2 + 1];
            final double u = vers[i * 2], v = vers[i * 2 + 1];
            // Two rows per point from u = (h0x+h1y+h2)/(h6x+h7y+1) and the matching v, multiplied
            // out so they are linear in the eight unknowns.
            m[i * 2] = new double[]{x, y, 1, 0, 0, 0, -u * x, -u * y, u};
            m[i * 2 + 1] = new double[]{0, 0, 0, x, y, 1, -v * x, -v * y, v};
        }
        for (int col = 0; col < 8; col++) {
            int pivot = col;
            // Partial pivoting: the row with the largest entry in this column is swapped in to
            // limit rounding error.
            for (int r = col + 1; r < 8; r++) if (Math.abs(m[r][col]) > Math.abs(m[pivot][col])) pivot = r;
            // A near-zero pivot means the points fix no homography, e.g. when three corners are
            // collinear.
            if (Math.abs(m[pivot][col]) < 1e-12) return null;
            final double[] tmp = m[col]; m[col] = m[pivot]; m[pivot] = tmp;
            // Every other row is cleared, not only those below, so the left block ends diagonal
            // and each unknown is read off directly afterwards.
            for (int r = 0; r < 8; r++) {
                if (r == col) continue;
                final double f = m[r][col] / m[col][col];
                if (f == 0) continue;
                for (int k = col; k < 9; k++) m[r][k] -= m[col][k] * f;
            }
        }
        final double[] h = new double[8];
        for (int i = 0; i < 8; i++) h[i] = m[i][8] / m[i][i];
        return h;
    }

    /** Égalise l'éclairage en divisant par le fond local, puis applique contraste et luminosité. */
    public static Img aplatir(final Img image, final float contraste, final float luminosite) {
        // Background estimated on a quarter-size copy, at least 8 px, with a box radius of a 48th
        // of its width, at least 2.
        final int l = Math.max(8, image.l / 4), h = Math.max(8, image.h / 4);
        final double[] moyenne = moyenneLocale(reduire(image, l, h), Math.max(2, l / 48));
        final Img fond = new Img(l, h);
        for (int i = 0; i < fond.g.length; i++) {
            // Adding 1 keeps the divisor at least 1; the cap keeps it in a byte.
            final double v = moyenne[i] + 1;
            fond.g[i] = (byte) (v > 255 ? 255 : (int) Math.round(v));
        }
        final Img resultat = new Img(image.l, image.h);
        for (int y = 0; y < image.h; y++) {
            final double fy = (double) y * h / image.h;
            for (int x = 0; x < image.l; x++) {
                final int f = bilineaire(fond, (double) x * l / image.l, fy, 255);
                // Dividing by the background maps paper to near 255 whatever its lighting, then
                // contrast is stretched around 128 and shifted. With the defaults, a pixel at half
                // its background gives 127, and (127 − 128) × 1.25 + 128 − 20 = 106.75 truncates
                // to 106.
                int v = (int) (((int) (image.valeur(x, y) * 255.0 / f) - 128) * contraste + 128f + luminosite);
                if (v < 0) v = 0;
                else if (v > 255) v = 255;
                resultat.poser(x, y, v);
            }
        }
        return resultat;
    }

    public static Img binariser(final Img image) {
        final int seuil = seuilOtsu(image);
        final Img resultat = new Img(image.l, image.h);
        for (int i = 0; i < resultat.g.length; i++) {
            // A pixel equal to the threshold turns white.
            resultat.g[i] = (byte) ((image.g[i] & 0xFF) < seuil ? 0 : 255);
        }
        return resultat;
    }

    /**
     * Inclinaison du texte (degrés, de -6 à +6 par demi-degré) maximisant le
     * contraste du profil horizontal d'encre ; 0 si trop faible ou pas assez
     * meilleure que l'angle nul d'un facteur {@code force}.
     */
    public static float angle(final Img image, final float force) {
        // Works on a quarter-size copy, at least 32 px each way.
        final int l = Math.max(32, image.l / 4), h = Math.max(32, image.h / 4);
        final Img petite = reduire(image, l, h);
        final int[] histo = new int[256];
        for (int i = 0; i < petite.g.length; i++) histo[petite.valeur(i % l, i / l)]++;
        final int n = l * h;
        // Seuil d'encre : niveau median.
        int mediane = 128, cumul = 0;
        for (int v = 0; v < 256; v++) {
            cumul += histo[v];
            // The median is the first level where the cumulative count reaches half. Only strictly
            // darker pixels count as ink, so on a mostly white page whose median is 255 every
            // non-white pixel is ink.
            if (cumul >= n / 2) { mediane = v; break; }
        }
        final byte[] encre = new byte[n];
        for (int i = 0; i < n; i++) encre[i] = (byte) (petite.valeur(i % l, i / l) < mediane ? 1 : 0);
        // The largest shift a 6° slope makes across the width is ignored at top and bottom: for
        // width 500, ceil(0.1051 × 500) + 1 = 54 rows.
        final int marge = (int) Math.ceil(Math.tan(Math.toRadians(6.0)) * l) + 1;
        final int[] profil = new int[h];
        float meilleur = -1f, meilleurAngle = 0f, aZero = 0f;
        for (int k = -12; k <= 12; k++) {
            final float a = k * 0.5f;
            final float pente = (float) Math.tan(Math.toRadians(a));
            Arrays.fill(profil, 0);
            for (int x = 0; x < l; x++) {
                // Each column's ink is added x·tan(a) rows lower; shifts leaving the image drop
                // that ink.
                final int dy = Math.round(x * pente);
                for (int y = 0; y < h; y++) {
                    final int yy = y + dy;
                    if (yy >= 0 && yy < h) profil[yy] += encre[y * l + x];
                }
            }
            long somme = 0;
            for (int y = marge; y < h - marge; y++) somme += profil[y];
            // An angle whose margins swallow every row, or whose kept rows have no ink, is
            // skipped; if all are skipped the result is 0.
            if (somme <= 0) continue;
            final double moyenne = (double) somme / Math.max(1, h - marge * 2);
            double variance = 0;
            for (int y = marge; y < h - marge; y++) {
                final double e = profil[y] - moyenne;
                variance += e * e;
            }
            // Variance per unit of ink: at the right slope, text lines stack into tall peaks and
            // empty gaps, which raises the score.
            final double score = variance / somme;
            if (k == 0) aZero = (float) score;
            // The strict comparison keeps the most negative angle among equal scores.
            if (score > meilleur) {
                meilleur = (float) score;
                meilleurAngle = a;
            }
        }
        // Candidates are multiples of 0.5, so this returns 0 exactly when the best angle is 0.
        if (Math.abs(meilleurAngle) < 0.3f) return 0f;
        // With force 1.25, a best score of 12 against 10 upright is rejected and 13 is accepted.
        if (aZero > 0f && meilleur < aZero * force) return 0f;
        return meilleurAngle;
    }

    static int seuilOtsu(final Img image) {
        final int[] histo = new int[256];
        // For each split v, pixels at or below v form one class; the split with the largest
        // n1·n2·(mean1 − mean2)² wins.
        for (int i = 0; i < image.g.length; i++) histo[image.g[i] & 0xFF]++;
        final long total = image.g.length;
        double sommeTotale = 0;
        for (int v = 0; v < 256; v++) sommeTotale += (double) v * histo[v];
        double meilleur = -1, somme = 0;
        int seuil = 128;
        long n1 = 0;
        for (int v = 0; v < 256; v++) {
            n1 += histo[v];
            if (n1 == 0) continue;
            final long n2 = total - n1;
            // Reached when all pixels lie at or below v; an image of a single gray level keeps the
            // initial 128.
            if (n2 == 0) return seuil;
            somme += (double) v * histo[v];
            final double ecart = somme / n1 - (sommeTotale - somme) / n2;
            final double variance = (double) n1 * n2 * ecart * ecart;
            if (variance > meilleur) {
                meilleur = variance;
                seuil = v;
            }
        }
        return seuil;
    }

    /**
     * Hauteur médiane des lignes de texte, en pixels de l'image, mesurée sur
     * l'image ramenée à 1200 px de large au plus ; 0 si non mesurable.
     */
    public static float hauteurLignes(final Img image) {
        // 0 is the "not measurable" value on which preparer falls back to the side length.
        if (image == null || image.l < 40 || image.h < 40) return 0f;
        final int l = Math.min(1200, image.l);
        // Measured on a copy at most 1200 px wide; the height returned is brought back to the
        // image's pixels.
        final int h = Math.max(40, (int) Math.round((double) image.h * l / image.l));
        final Img petite = reduire(image, l, h);
        final int seuil = seuilOtsu(petite);
        // Profil horizontal : nombre de pixels d'encre par rangee.
        final int[] encre = new int[h];
        for (int y = 0; y < h; y++) {
            int n = 0;
            for (int x = 0; x < l; x++) if (petite.valeur(x, y) < seuil) n++;
            encre[y] = n;
        }
        int plein = 0;
        for (final int n : encre) if (n > plein) plein = n;
        if (plein <= 0) return 0f;
        // Seuil d'Otsu sur le profil normalise : separe lignes et interlignes.
        final int[] histo = new int[256];
        // Row counts are rescaled so the fullest row is 255. The second pass is the same search as
        // seuilOtsu, run on these profile values, and ends with break instead of return.
        for (int y = 0; y < h; y++) histo[encre[y] * 255 / plein]++;
        final long total = h;
        double sommeTotale = 0;
        for (int v = 0; v < 256; v++) sommeTotale += (double) v * histo[v];
        double meilleur = -1, somme = 0;
        long n1 = 0;
        int seuilLignes = 128;
        for (int v = 0; v < 256; v++) {
            n1 += histo[v];
            if (n1 == 0) continue;
            final long n2 = total - n1;
            if (n2 == 0) break;
            somme += (double) v * histo[v];
            final double ecart = somme / n1 - (sommeTotale - somme) / n2;
            final double variance = (double) n1 * n2 * ecart * ecart;
            if (variance > meilleur) {
                meilleur = variance;
                seuilLignes = v;
            }
        }
        final float[] hauteurs = new float[64];
        int debut = -1, compte = 0, blancs = 0;
        // y == h acts as a final blank row, so a run reaching the bottom gets a chance to close.
        for (int y = 0; y <= h; y++) {
            if (y < h && encre[y] * 255 / plein > seuilLignes) {
                if (debut < 0) debut = y;
            } else {
                // Jusqu'a deux rangees vides sont tolerees dans une ligne.
                if (debut < 0 || ++blancs <= 2) continue;
                // A run closes on its third consecutive blank row, with those blanks subtracted:
                // ink rows 10 to 19 close at row 22 with height 22 − 3 − 10 = 9.
                final int hauteur = y - blancs - debut;
                // Heights under 2 or over a third of the copy are ignored, and at most 64 are
                // kept.
                if (hauteur >= 2 && hauteur <= h / 3 && compte < 64) hauteurs[compte++] = hauteur;
                debut = -1;
            }
            blancs = 0;
        }
        // A run still open after the final row is measured to the bottom.
        if (debut >= 0 && compte < 64) {
            final int hauteur = h - debut;
            if (hauteur >= 2 && hauteur <= h / 3) hauteurs[compte++] = hauteur;
        }
        // Fewer than three lines count as not measurable.
        if (compte < 3) return 0f;
        Arrays.sort(hauteurs, 0, compte);
        // The median is scaled back to source pixels: 15 px on a 1200 px copy of a 2400 px image
        // gives 30.
        return hauteurs[compte / 2] * image.l / l;
    }

    /** Agrandit l'image vers un grand côté {@code cote}, d'un facteur au plus {@code facteurMax}. */
    public static Img agrandir(final Img image, final int cote, final float facteurMax) {
        final int grand = Math.max(image.l, image.h);
        // An image already at or past the wanted size is returned as it is.
        if (grand <= 0 || grand >= cote) return image;
        // A long side of 1000 with cote 2600 and facteurMax 3 gives 2.6 and 2600 px; with cote
        // 4000 the factor stops at 3. Gains of 5% or less are skipped below.
        final float facteur = Math.min((float) cote / grand, facteurMax);
        if (facteur <= 1.05f) return image;
        final int l = Math.max(1, Math.round(image.l * facteur));
        final int h = Math.max(1, Math.round(image.h * facteur));
        final Img resultat = new Img(l, h);
        for (int y = 0; y < h; y++) {
            // Pixel centres are aligned: output centre y + 0.5 maps to the same relative place in
            // the source, minus 0.5 to get back to an index.
            final double sy = (y + 0.5) * image.h / h - 0.5;
            for (int x = 0; x < l; x++) {
                resultat.poser(x, y, bilineaire(image, (x + 0.5) * image.l / l - 0.5, sy, 255));
            }
        }
        return resultat;
    }

    /** Rotation autour du centre, fond blanc. */
    public static Img tourner(final Img image, final float degres) {
        final double rad = Math.toRadians(degres);
        final double cos = Math.cos(rad), sin = Math.sin(rad);
        // Each output pixel samples the source point rotated back around the centre; the size
        // stays the same, so uncovered corners come out white.
        final double cx = image.l / 2.0, cy = image.h / 2.0;
        final Img resultat = new Img(image.l, image.h);
        for (int y = 0; y < image.h; y++) {
            for (int x = 0; x < image.l; x++) {
                final double dx = x - cx, dy = y - cy;
                resultat.poser(x, y, bilineaire(image, cx + dx * cos + dy * sin, cy - dx * sin + dy * cos, 255));
            }
        }
        return resultat;
    }

    /** Redimensionne par moyenne des pixels sources couverts par chaque pixel cible. */
    public static Img reduire(final Img image, final int l, final int h) {
        // Matching sizes return the input object itself.
        if (l == image.l && h == image.h) return image;
        final Img resultat = new Img(l, h);
        for (int y = 0; y < h; y++) {
            final int y0 = (int) ((long) y * image.h / h);
            // Each target pixel averages the source block it covers; when enlarging the block is
            // one pixel, so pixels are repeated, and max(…, y0 + 1) guarantees at least one source
            // row.
            final int y1 = Math.max(y0 + 1, (int) ((long) (y + 1) * image.h / h));
            for (int x = 0; x < l; x++) {
                final int x0 = (int) ((long) x * image.l / l);
                final int x1 = Math.max(x0 + 1, (int) ((long) (x + 1) * image.l / l));
                long somme = 0;
                int n = 0;
                for (int yy = y0; yy < y1; yy++) {
                    for (int xx = x0; xx < x1; xx++) {
                        somme += image.valeur(xx, yy);
                        n++;
                    }
                }
                resultat.poser(x, y, n == 0 ? 255 : (int) (somme / n));
            }
        }
        return resultat;
    }

    /** Moyenne sur une boîte de rayon {@code rayon}, par image intégrale. */
    private static double[] moyenneLocale(final Img image, final int rayon) {
        final int l = image.l, h = image.h, w = l + 1;
        // Integral image with an extra zero row and column, so box sums need no edge case; long
        // holds the running sums.
        final long[] integrale = new long[(h + 1) * w];
        for (int y = 0; y < h; y++) {
            long ligne = 0;
            for (int x = 0; x < l; x++) {
                ligne += image.valeur(x, y);
                integrale[(y + 1) * w + x + 1] = integrale[y * w + x + 1] + ligne;
            }
        }
        final double[] resultat = new double[l * h];
        for (int y = 0; y < h; y++) {
            final int y0 = Math.max(0, y - rayon), y1 = Math.min(h, y + rayon + 1);
            for (int x = 0; x < l; x++) {
                final int x0 = Math.max(0, x - rayon), x1 = Math.min(l, x + rayon + 1);
                // The box is clipped at the image edge and divided by its clipped area: radius 2
                // at a corner averages 3 x 3 pixels.
                resultat[y * l + x] = (double) (integrale[y1 * w + x1] - integrale[y0 * w + x1] - integrale[y1 * w + x0] + integrale[y0 * w + x0])
                        / ((y1 - y0) * (x1 - x0));
            }
        }
        return resultat;
    }

    /** Fermeture de {@code fermeture} pas puis ouverture de {@code ouverture} pas (4-connexité). */
    private static boolean[] morpho(final boolean[] masque, final int l, final int h, final int ouverture, final int fermeture) {
        // The closing comes first, so small detail patches merge before the opening could erase
        // them.
        boolean[] m = masque.clone();
        for (int i = 0; i < fermeture; i++) m = etaler(m, l, h);
        for (int i = 0; i < fermeture; i++) m = retrecir(m, l, h);
        for (int i = 0; i < ouverture; i++) m = retrecir(m, l, h);
        for (int i = 0; i < ouverture; i++) m = etaler(m, l, h);
        return m;
    }

    private static boolean[] etaler(final boolean[] masque, final int l, final int h) {
        final boolean[] resultat = masque.clone();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < l; x++) {
                final int p = y * l + x;
                if (!masque[p] && (x > 0 && masque[p - 1] || x < l - 1 && masque[p + 1]
                        || y > 0 && masque[p - l] || y < h - 1 && masque[p + l])) {
                    resultat[p] = true;
                }
            }
        }
        return resultat;
    }

    private static boolean[] retrecir(final boolean[] masque, final int l, final int h) {
        final boolean[] resultat = masque.clone();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < l; x++) {
                final int p = y * l + x;
                // Erosion treats the outside as unset, so image-border pixels are cleared at every
                // erosion step; the edge tests also keep p ± 1 and p ± l in range.
                if (masque[p] && (x == 0 || x == l - 1 || y == 0 || y == h - 1 || !masque[p - 1] || !masque[p + 1]
                        || !masque[p - l] || !masque[p + l])) {
                    resultat[p] = false;
                }
            }
        }
        return resultat;
    }

    /** Plus grande composante 4-connexe du masque. */
    private static boolean[] plusGrande(final boolean[] masque, final int l, final int h) {
        final int[] etiquettes = new int[masque.length];
        Arrays.fill(etiquettes, -1);
        int[] tailles = new int[64];
        // Explicit stack instead of recursion. Each pixel is labelled when pushed, so it is pushed
        // at most once and the stack never outgrows the mask.
        final int[] pile = new int[masque.length];
        int meilleure = -1, meilleureTaille = -1, suivante = 0;
        for (int p = 0; p < masque.length; p++) {
            if (!masque[p] || etiquettes[p] >= 0) continue;
            if (suivante == tailles.length) tailles = Arrays.copyOf(tailles, tailles.length * 2);
            pile[0] = p;
            etiquettes[p] = suivante;
            int sommet = 1, taille = 0;
            while (sommet > 0) {
                final int q = pile[--sommet];
                taille++;
                final int x = q % l, y = q / l;
                if (x > 0 && masque[q - 1] && etiquettes[q - 1] < 0) { etiquettes[q - 1] = suivante; pile[sommet++] = q - 1; }
                if (x < l - 1 && masque[q + 1] && etiquettes[q + 1] < 0) { etiquettes[q + 1] = suivante; pile[sommet++] = q + 1; }
                if (y > 0 && masque[q - l] && etiquettes[q - l] < 0) { etiquettes[q - l] = suivante; pile[sommet++] = q - l; }
                if (y < h - 1 && masque[q + l] && etiquettes[q + l] < 0) { etiquettes[q + l] = suivante; pile[sommet++] = q + l; }
            }
            tailles[suivante] = taille;
            // The strict comparison keeps the first component in raster order among equal sizes.
            if (taille > meilleureTaille) {
                meilleure = suivante;
                meilleureTaille = taille;
            }
            suivante++;
        }
        final boolean[] resultat = new boolean[masque.length];
        // A mask with no set pixel gives an all-false result, which quadDetail reads as a clump of
        // 0 pixels.
        if (meilleure < 0) return resultat;
        for (int p = 0; p < masque.length; p++) if (etiquettes[p] == meilleure) resultat[p] = true;
        return resultat;
    }

    private static double dist(final double x1, final double y1, final double x2, final double y2) {
        return Math.hypot(x2 - x1, y2 - y1);
    }

    /** Interpolation bilinéaire ; {@code defaut} au-delà d'un pixel hors de l'image. */
    static int bilineaire(final Img image, double x, double y, final int defaut) {
        // Points up to one pixel outside are clamped onto the edge, which extends the border;
        // farther out the default is returned.
        if (x < 0 || y < 0 || x > image.l - 1 || y > image.h - 1) {
            if (x < -1 || y < -1 || x > image.l || y > image.h) return defaut;
            // Clamping just under l − 1 keeps floor(x) below the last index, so the neighbour x0 +
            // 1 stays in range.
            x = Math.max(0, Math.min(image.l - 1.001, x));
            y = Math.max(0, Math.min(image.h - 1.001, y));
        }
        final int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        final double fx = x - x0, fy = y - y0;
        final int x1 = Math.min(image.l - 1, x0 + 1), y1 = Math.min(image.h - 1, y0 + 1);
        final double gx = 1 - fx, gy = 1 - fy;
        return (int) Math.round(image.valeur(x0, y0) * gx * gy + image.valeur(x1, y0) * fx * gy
                + image.valeur(x0, y1) * gx * fy + image.valeur(x1, y1) * fx * fy);
    }
}

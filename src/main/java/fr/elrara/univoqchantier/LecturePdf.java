package fr.elrara.univoqchantier;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;

/**
 * Lecteur d'extraction de texte d'un PDF STRUCTUREL (pas un pur scan image).
 *
 * Le texte est souvent compresse dans des flux <<...>> stream ... endstream. Extraction sans dependance :
 *   1. on repere chaque flux, on lit son dictionnaire (avant le mot-cle stream) ;
 *   2. si /FlateDecode, on decompresse (java.util.zip.Inflater) ;
 *   3. si le flux contient du texte (operateurs Tj / TJ), on lit les operandes chaines ;
 *   4. les flux-images (/Subtype /Image) ne contiennent pas de texte : on les saute.
 *
 * Limites acceptees : pas de decodage CMap des polices ; les chaines sont lues en
 * ISO-8859-1 (ou UTF-16BE pour certaines chaines hexadecimales).
 */
public class LecturePdf {

    /** Extrait le texte du PDF. "" si rien d'exploitable. */
    public static String extraire(byte[] octets) {
        if (octets == null || octets.length == 0) return "";
        String s = new String(octets, StandardCharsets.ISO_8859_1); // correspondance octet->char, indexOf binaire sur
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (true) {
            int motStream = s.indexOf("stream", i);
            if (motStream < 0) break;
            int finMot = s.indexOf("endstream", motStream);
            if (finMot < 0) break;
            // dictionnaire juste avant le mot-cle : <</Length ... /FlateDecode ... >>
            int debutDonnees = motStream + "stream".length();
            int debutDico = s.lastIndexOf("<<", motStream);
            String dico = debutDico >= 0 ? s.substring(debutDico, motStream) : "";
            // un sous-dictionnaire (/DecodeParms << ... >>) : on remonte aux << du dictionnaire du flux
            while (debutDico > 0 && dico.split(">>", -1).length > dico.split("<<", -1).length
                    && (debutDico = s.lastIndexOf("<<", debutDico - 1)) >= 0) dico = s.substring(debutDico, motStream);
            // "stream" peut etre suivi d'un CR et/ou d'un LF
            if (debutDonnees < s.length() && s.charAt(debutDonnees) == '\r') debutDonnees++;
            if (debutDonnees < s.length() && s.charAt(debutDonnees) == '\n') debutDonnees++;
            int longueur = Math.max(0, finMot - debutDonnees);
            byte[] donnees = new byte[longueur];
            for (int j = 0; j < longueur; j++) donnees[j] = (byte) s.charAt(debutDonnees + j);
            i = finMot + "endstream".length();
            // Flux-image (jamais de texte exploitable) : on saute sans decompresser.
            if (dico.indexOf("/Subtype /Image") >= 0 || dico.indexOf("/Subtype/Image") >= 0
                    || (dico.indexOf("/Image") >= 0 && dico.indexOf("/Font") < 0
                        && dico.indexOf("Tj") < 0 && dico.indexOf("TJ") < 0 && dico.indexOf("/Length1") >= 0)) {
                continue;
            }
            boolean flate = dico.indexOf("FlateDecode") >= 0;
            byte[] contenu = donnees;
            if (flate) {
                contenu = decompresser(donnees);
                if (contenu == null) continue; // decompression impossible : on saute
            }
            String texteFlux = new String(contenu, StandardCharsets.ISO_8859_1);
            if (texteFlux.indexOf("Tj") >= 0 || texteFlux.indexOf("TJ") >= 0) {
                String page = lireOperations(texteFlux);
                if (page.trim().length() > 0) {
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(page);
                }
            }
        }
        return nettoyer(sb.toString());
    }

    // ------------------------------------------------------------------ decompression

    /** Taille maximale d'un flux une fois decompresse. */
    private static final int MAX_DECOMPRESSE = 64 * 1024 * 1024;

    private static byte[] decompresser(byte[] donnees) {
        Inflater inf = new Inflater(); // zlib (FlateDecode)
        try {
            inf.setInput(donnees);
            int capacite = (int) Math.min(MAX_DECOMPRESSE, Math.max(256L, donnees.length * 3L));
            ByteArrayOutputStream out = new ByteArrayOutputStream(capacite);
            byte[] tampon = new byte[8192];
            while (!inf.finished()) {
                int n = inf.inflate(tampon);
                if (n <= 0 && (inf.needsInput() || inf.needsDictionary())) break;
                if (n <= 0) break;
                if (out.size() + (long) n > MAX_DECOMPRESSE) return null; // flux demesure : on saute
                out.write(tampon, 0, n);
            }
            return out.toByteArray();
        } catch (Throwable t) {
            return null;
        } finally {
            inf.end();
        }
    }

    // ------------------------------------------------------------------ lecture des operateurs texte

    /**
     * Lit les chaines passees aux operateurs d'affichage du flux : (...) Tj, [...] TJ, ', ".
     * Une nouvelle ligne est inseree a chaque debut ou fin de bloc de texte (BT/ET), a chaque
     * repositionnement (Tm/T*) ou decalage vertical (Td/TD), pour conserver la structure des labels/valeurs.
     */
    private static String lireOperations(String c) {
        StringBuilder out = new StringBuilder();
        List<String> operandes = new ArrayList<String>(); // operandes recents (chaines et nombres)
        int n = c.length();
        int i = 0;
        boolean debutLignePossible = true;
        while (i < n) {
            char ch = c.charAt(i);
            if (ch == '(') {
                // chaine literale parenthesee, gestion echappement et parentheses imbriquees
                i++;
                StringBuilder s = new StringBuilder();
                int prof = 1;
                while (i < n && prof > 0) {
                    char d = c.charAt(i);
                    if (d == '\\') {
                        if (i + 1 >= n) break;
                        char e = c.charAt(i + 1);
                        switch (e) {
                            case 'n': s.append('\n'); break;
                            case 'r': s.append('\r'); break;
                            case 't': s.append('\t'); break;
                            case 'b': s.append('\b'); break;
                            case 'f': s.append('\f'); break;
                            case '(': s.append('('); break;
                            case ')': s.append(')'); break;
                            case '\\': s.append('\\'); break;
                            default:
                                if (e >= '0' && e <= '7') {
                                    i += octal(c, i + 1, s) - 1; // i avance de 2 ci-dessous, plus les chiffres apres le premier
                                } else {
                                    s.append(e);
                                }
                                break;
                        }
                        i += 2;
                        continue;
                    } else if (d == '(') {
                        prof++;
                    } else if (d == ')') {
                        prof--;
                        if (prof == 0) break;
                    }
                    s.append(d);
                    i++;
                }
                operandes.add(s.toString());
                i++; // saute la parenthese fermante
                continue;
            } else if (ch == '<' && i + 1 < n && c.charAt(i + 1) != '<') {
                // chaine hexadecimale <...>
                int fin = c.indexOf('>', i);
                if (fin < 0) break;
                operandes.add(hexaEnTexte(c.substring(i + 1, fin)));
                i = fin + 1;
                continue;
            } else if (ch == '<' && i + 1 < n && c.charAt(i + 1) == '<') {
                // dictionnaire << ... >> dans le flux (ressources, DecodeParms...) :
                // on le consomme TEL QUEL pour ne jamais lire "(" ou "Tj" a l'interieur.
                int prof = 0;
                while (i < n) {
                    if (c.charAt(i) == '<' && i + 1 < n && c.charAt(i + 1) == '<') { prof++; i += 2; continue; }
                    if (c.charAt(i) == '>' && i + 1 < n && c.charAt(i + 1) == '>') {
                        prof--; i += 2; if (prof <= 0) break; continue;
                    }
                    i++;
                }
                continue;
            } else if (ch == '[') {
                // tableau [...] (pour TJ) : ses chaines seront concatenees par lireTableau
                int fin = c.indexOf(']', i);
                if (fin < 0) break;
                String contenuTableau = c.substring(i + 1, fin);
                // drapeau special pour que l'operateur TJ sache qu'il a un tableau
                operandes.add("\u0001" + contenuTableau);
                i = fin + 1;
                continue;
            } else if (Character.isDigit(ch) || ch == '-' || ch == '+' || ch == '.') {
                int j = i;
                while (j < n && (Character.isDigit(c.charAt(j)) || c.charAt(j) == '-' || c.charAt(j) == '+' || c.charAt(j) == '.')) j++;
                operandes.add(c.substring(i, j));
                i = j;
                continue;
            } else if (Character.isLetter(ch) || ch == '\'' || ch == '"' || ch == '*') {
                // mot-cle / operateur
                int j = i;
                while (j < n && (Character.isLetterOrDigit(c.charAt(j)) || c.charAt(j) == '\'' || c.charAt(j) == '"' || c.charAt(j) == '*')) j++;
                String op = c.substring(i, j);
                if ("Tj".equals(op) || "'".equals(op) || "\"".equals(op)) {
                    // ' et " passent d'abord a la ligne suivante (comme T*)
                    if ((debutLignePossible || !"Tj".equals(op)) && out.length() > 0) out.append('\n');
                    out.append(dernier(operandes));
                    debutLignePossible = false;
                } else if ("TJ".equals(op)) {
                    if (debutLignePossible && out.length() > 0) out.append('\n');
                    String tableau = dernier(operandes);
                    if (tableau != null && tableau.startsWith("\u0001")) {
                        out.append(lireTableau(tableau.substring(1)));
                    }
                    debutLignePossible = false;
                } else if ("Td".equals(op) || "TD".equals(op)) {
                    // decalage relatif : si ty != 0 => nouvelle ligne, sinon simple espace
                    double ty = operandes.size() >= 2 ? valeur(operandes.get(operandes.size() - 1)) : 0;
                    if (ty != 0) debutLignePossible = true;
                    else if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') out.append(' ');
                } else if ("T*".equals(op) || "ET".equals(op) || "BT".equals(op)) {
                    debutLignePossible = true;
                } else if ("Tm".equals(op)) {
                    debutLignePossible = true;
                }
                operandes.clear();
                i = j;
                continue;
            } else {
                i++;
            }
        }
        return out.toString();
    }

    /** Code octal \ddd (jusqu'a 3 chiffres) commencant a debut : ajoute son caractere, rend le nombre de chiffres lus. */
    private static int octal(String c, int debut, StringBuilder s) {
        int val = 0, k = 0;
        while (k < 3 && debut + k < c.length() && c.charAt(debut + k) >= '0' && c.charAt(debut + k) <= '7') {
            val = val * 8 + (c.charAt(debut + k) - '0');
            k++;
        }
        s.append((char) (val & 0xff));
        return k;
    }

    private static double valeur(String s) {
        try { return Double.parseDouble(s); } catch (Exception e) { return 0; }
    }

    private static String dernier(List<String> l) {
        return l.isEmpty() ? "" : l.get(l.size() - 1);
    }

    /** Lit un tableau TJ : concatene les chaines, un ajustement < -100 devient un espace. */
    private static String lireTableau(String t) {
        StringBuilder s = new StringBuilder();
        int n = t.length();
        int i = 0;
        while (i < n) {
            char ch = t.charAt(i);
            if (ch == '(') {
                i++;
                StringBuilder m = new StringBuilder();
                int prof = 1;
                while (i < n && prof > 0) {
                    char d = t.charAt(i);
                    if (d == '\\') {
                        char e = (i + 1 < n) ? t.charAt(i + 1) : ' ';
                        if (e == 'n') m.append('\n');
                        else if (e == '(') m.append('(');
                        else if (e == ')') m.append(')');
                        else if (e == '\\') m.append('\\');
                        else if (e >= '0' && e <= '7') i += octal(t, i + 1, m) - 1; // i avance de 2 ci-dessous, plus les chiffres apres le premier
                        else m.append(e);
                        i += 2;
                        continue;
                    }
                    if (d == '(') prof++;
                    if (d == ')') { prof--; if (prof == 0) break; }
                    m.append(d);
                    i++;
                }
                s.append(m);
                i++; // saute la ) fermante
                continue;
            } else if (ch == '<') {
                int fin = t.indexOf('>', i);
                if (fin < 0) break;
                s.append(hexaEnTexte(t.substring(i + 1, fin)));
                i = fin + 1;
                continue;
            } else if (Character.isDigit(ch) || ch == '-' || ch == '+') {
                int j = i;
                while (j < n && (Character.isDigit(t.charAt(j)) || t.charAt(j) == '-' || t.charAt(j) == '+' || t.charAt(j) == '.')) j++;
                double ajustement = valeur(t.substring(i, j));
                // un ajustement fortement negatif = espace entre mots/cellules
                if (ajustement < -100 && s.length() > 0 && s.charAt(s.length() - 1) != ' ') s.append(' ');
                i = j;
                continue;
            }
            i++; // chars hors chaine (espaces, points des nombres isoles...) : ignores
        }
        return s.toString();
    }

    /**
     * Chaine hexa <4E6F...> : UTF-16BE si au moins 4 octets dont tous les octets pairs sont nuls,
     * sinon ISO-8859-1.
     */
    private static String hexaEnTexte(String hex) {
        StringBuilder h = new StringBuilder();
        for (int i = 0; i < hex.length(); i++) {
            char ch = hex.charAt(i);
            if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F')) h.append(ch);
        }
        if (h.length() < 2) return "";
        if (h.length() % 2 == 1) h.append('0');
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(h.substring(i * 2, i * 2 + 2), 16);
        }
        // chaine UTF-16 sans BOM : les caracteres "ascii" ont un octet de poids fort nul
        boolean utf16 = b.length >= 4;
        if (utf16) {
            for (int i = 0; i < b.length; i += 2) {
                if (b[i] != 0) {
                    utf16 = false;
                    break;
                }
            }
        }
        if (utf16) {
            return new String(b, StandardCharsets.UTF_16BE);
        }
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    // ------------------------------------------------------------------ nettoyage

    /** Espaces horizontaux multiples -> un, lignes vides successives -> une, trim sur l'ensemble. */
    private static String nettoyer(String brut) {
        if (brut == null) return "";
        String s = brut.replace("\r", "\n").replace("\u0000", "");
        StringBuilder out = new StringBuilder();
        boolean ligneVide = true;
        for (String ligne : s.split("\n")) {
            String l = ligne.replaceAll("[ \\t]+", " ").trim();
            if (l.length() == 0) {
                if (ligneVide) continue; // une seule ligne vide autorisee entre deux blocs
                ligneVide = true;
                if (out.length() == 0) continue;
            } else {
                ligneVide = false;
            }
            if (out.length() > 0) out.append('\n');
            out.append(l);
        }
        return out.toString().trim();
    }
}

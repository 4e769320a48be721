package fr.elrara.univoqchantier;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Verification licence : appel GET de la page licence du portail, qui renvoie un JSON.
 */
public class Licence {

    /** Adresses autorisees : la page licence du portail (anti-SSRF). */
    private static final String[] PREFIXES = {
        "https://licence.entreprise.example/licence.php",
        "https://entreprise.example/licence.php"
    };

    /** Limite de lecture de la reponse. */
    private static final int MAX_OCTETS = 8 * 1024;

    /** GET url, renvoie le JSON brut de la page licence. Ne jette jamais :
     *  tout echec (reseau, timeout, adresse refusee) renvoie un objet JSON
     *  minimal {"ok":false,"raison":"..."} que l'appelant sait interpreter. */
    public static String etat(String url) {
        // A null address is treated as empty, so it fails the prefix check instead of throwing.
        String u = url == null ? "" : url.trim();
        boolean autorise = false;
        for (String p : PREFIXES) {
            // Only addresses starting with one of the prefixes are fetched. Matching happens after
            // trimming.
            if (u.startsWith(p)) { autorise = true; break; }
        }
        if (!autorise) {
            return "{\"ok\":false,\"raison\":\"adresse refusee\"}";
        }
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(u).openConnection();
            c.setRequestMethod("GET");
            c.setConnectTimeout(7000);
            c.setReadTimeout(8000);
            c.setRequestProperty("Accept", "application/json");
            // Pas de cache.
            c.setRequestProperty("Cache-Control", "no-store");
            c.setRequestProperty("User-Agent", "UnivoqChantier/1.12.0 (Entreprise)");
            int code = c.getResponseCode();
            // Any status outside 200–299 is reported in the JSON, for example "serveur 404".
            if (code < 200 || code >= 300) {
                return "{\"ok\":false,\"raison\":\"serveur " + code + "\"}";
            }
            BufferedReader r = new BufferedReader(
                new InputStreamReader(c.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String l;
            while ((l = r.readLine()) != null) {
                sb.append(l);
                // The limit is checked after each whole line, so the body can exceed MAX_OCTETS by
                // one line. It counts characters, not bytes, and line breaks are dropped.
                if (sb.length() > MAX_OCTETS) break;
            }
            r.close();
            String corps = sb.toString().trim();
            // Only a body starting with "{" is passed through.
            if (!corps.startsWith("{")) {
                return "{\"ok\":false,\"raison\":\"reponse illisible\"}";
            }
            return corps;
        } catch (Throwable e) {
            // Tout echec reseau (hote inconnu, delai depasse, TLS...).
            return "{\"ok\":false,\"raison\":\"reseau\"}";
        } finally {
            if (c != null) {
                // Disconnect errors are swallowed so that nothing escapes this method.
                try { c.disconnect(); } catch (Throwable ignore) {}
            }
        }
    }
}

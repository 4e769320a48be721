/*
 * Checks a SIRET or SIREN against the national business registry. verifier cleans and validates
 * the number locally, calls the search service through appel and turns the first result into a
 * flat JSON object. The local checks avoid a network call for malformed input. Every outcome,
 * network failure included, comes back as ok=false with a raison rather than an exception, and the
 * call blocks for up to the connect and read timeouts.
 */
package fr.elrara.univoqchantier;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client de l'API du registre des entreprises (recherche-entreprises.api.gouv.fr).
 * Sert a verifier qu'un SIRET/SIREN existe vraiment et a activer la licence.
 * Appel reseau -> hors du fil UI.
 */
public class Insee {
    private static final String API = "https://recherche-entreprises.api.gouv.fr/search?q=";

    /** Verifie un SIRET (14 chiffres) ou SIREN (9 chiffres). Bloquant : ne pas appeler sur le fil UI. */
    public static JSONObject verifier(String brut){
        JSONObject out = new JSONObject();
        try {
            // Strips every non-digit, so "123 456 789 00012" becomes a 14-digit string. A null
            // input becomes empty and then fails the length test.
            String n = brut==null ? "" : brut.replaceAll("\\D","");
            if(n.length()!=9 && n.length()!=14){
                return out.put("ok",false).put("raison","Saisissez un SIRET (14 chiffres) ou un SIREN (9 chiffres).");
            }
            // Only a 14-digit SIRET gets the Luhn check. A 9-digit SIREN goes straight to the
            // registry.
            if(n.length()==14 && !luhn(n)){
                return out.put("ok",false).put("raison","Ce numéro est invalide : la clé de contrôle (Luhn) ne correspond pas.");
            }
            String rep = appel(API + URLEncoder.encode(n,"UTF-8"));
            // appel returns null for any exception or non-2xx status, so this message also covers
            // server-side errors.
            if(rep==null) return out.put("ok",false).put("raison","Pas de connexion Internet : vérification impossible pour le moment.");
            JSONObject json = new JSONObject(rep);
            int total = json.optInt("total_results",0);
            JSONArray res = json.optJSONArray("results");
            if(total==0 || res==null || res.length()==0){
                return out.put("ok",false).put("raison","Aucune entreprise trouvée pour ce numéro au registre national.");
            }
            // Only the first result is used, even when total_results is greater than 1.
            JSONObject e = res.optJSONObject(0);
            JSONObject siege = e.optJSONObject("siege");
            // Without a siege object the SIREN is taken instead, so a 14-digit input can then
            // never match in correspond.
            String siret = siege!=null ? siege.optString("siret","") : e.optString("siren","");
            // Any state other than C counts as active, including a missing field.
            boolean actif = !"C".equalsIgnoreCase(e.optString("etat_administratif",""));
            // correspond is always true for a SIREN. For a SIRET it is true only when the input
            // equals the siege SIRET.
            out.put("ok",true).put("trouve",true)
               .put("nom", e.optString("nom_complet",""))
               .put("raisonSociale", e.optString("raison_sociale",""))
               .put("siren", e.optString("siren",""))
               .put("siret", siret)
               .put("correspond", siret.equals(n) || n.length()==9)
               .put("actif", actif)
               .put("etat", actif?"En activité":"Cessée")
               .put("naf", e.optString("activite_principale",""))
               .put("creation", e.optString("date_creation",""))
               .put("effectif", e.optString("tranche_effectif_salarie",""));
            if(siege!=null){
                out.put("adresse", siege.optString("adresse",""))
                   .put("commune", siege.optString("libelle_commune",""))
                   .put("codePostal", siege.optString("code_postal",""));
            }
            out.put("categorie", e.optString("categorie_entreprise",""))
               .put("individuelle", "1000".equals(e.optString("nature_juridique","")))
               .put("natureJuridique", e.optString("nature_juridique",""));
            // verifie depends on actif alone, not on correspond.
            out.put("verifie", actif);
            out.put("message", actif ? ("Licence vérifiée auprès du registre national le " + Depot.maintenant())
                                     : "Entreprise cessée : la licence ne peut pas être activée.");
            return out;
        } catch(Exception ex){
            try {
                out.put("ok",false).put("raison","Vérification impossible : "+ex.getMessage());
            } catch(Exception ignore){}
            return out;
        }
    }

    private static String appel(String url){
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("GET");
            // Allows 8 s to connect and 9 s to read.
            c.setConnectTimeout(8000); c.setReadTimeout(9000);
            c.setRequestProperty("Accept","application/json");
            c.setRequestProperty("User-Agent","UnivoqChantier/1.0 (Exemple)");
            int code = c.getResponseCode();
            if(code<200||code>=300) return null;
            // Lines are joined without separators, which does not change the meaning of a JSON
            // body.
            BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(),"UTF-8"));
            StringBuilder sb = new StringBuilder(); String ln;
            while((ln=r.readLine())!=null) sb.append(ln);
            r.close(); return sb.toString();
        } catch(Exception e){ return null; }
        finally { if(c!=null) c.disconnect(); }
    }

    /** Algorithme de Luhn (cle de controle du SIRET). */
    public static boolean luhn(String s){
        if(s==null || s.isEmpty()) return false;
        int sum = 0;
        for(int i=0;i<s.length();i++){
            // Walks the digits from the rightmost one, doubling every second digit and subtracting
            // 9 when the result exceeds 9. For 79927398713 the sum is 70, so the number is valid.
            // Any non-digit character returns false.
            int ch = s.charAt(s.length()-1-i) - '0';
            if(ch<0||ch>9) return false;
            if(i%2==1){ ch=ch*2; if(ch>9) ch-=9; }
            sum+=ch;
        }
        return sum%10==0;
    }
}

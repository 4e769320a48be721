/*
 * Remplacant local des deux serveurs que l'application appelle, pour les tests et Lancement :
 * le registre national des entreprises (/search?q=, recherche-entreprises.api.gouv.fr), qui
 * cherche dans entreprises.jsonl (entreprises inventees, une par ligne), et la page licence du
 * portail (/licence.php), qui refuse toujours. Serveur HTTPS du JDK sur 127.0.0.1:443 ; le fichier
 * hosts voisin (-Djdk.net.hosts.file) y mene les noms d'hotes. Processus a part :
 *   java stubs/serveurs/ServeurLocal.java <magasin PKCS12> <mot de passe> stubs/serveurs/entreprises.jsonl
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServeurLocal {

    public static void main(String[] args) throws Exception {
        char[] motDePasse = args[1].toCharArray();
        KeyStore magasin = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) { magasin.load(in, motDePasse); }
        KeyManagerFactory cles = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        cles.init(magasin, motDePasse);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(cles.getKeyManagers(), null, null);
        List<String> entreprises = Files.readAllLines(Path.of(args[2]), StandardCharsets.UTF_8);

        HttpsServer serveur = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        serveur.setHttpsConfigurator(new HttpsConfigurator(tls));
        serveur.createContext("/search", echange -> {
            String requete = echange.getRequestURI().getQuery();
            String numero = requete != null && requete.startsWith("q=") ? requete.substring(2) : "";
            // Un SIREN se cherche sur l'entreprise, un SIRET sur son siege.
            String cle = numero.length() == 14 ? "\"siret\":\"" + numero + "\"" : "\"siren\":\"" + numero + "\"";
            List<String> trouvees = entreprises.stream()
                    .filter(l -> !numero.isEmpty() && l.contains(cle)).collect(Collectors.toList());
            repondre(echange, "{\"total_results\":" + trouvees.size()
                    + ",\"results\":[" + String.join(",", trouvees) + "]}");
        });
        serveur.createContext("/licence.php", echange -> repondre(echange,
                "{\"ok\":false,\"raison\":\"Licence refusee : aucune licence active pour cet appareil\"}"));
        serveur.start();
        System.out.println("pret");
    }

    private static void repondre(HttpExchange echange, String json) throws IOException {
        byte[] corps = json.getBytes(StandardCharsets.UTF_8);
        echange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        echange.sendResponseHeaders(200, corps.length);
        try (OutputStream out = echange.getResponseBody()) { out.write(corps); }
    }
}

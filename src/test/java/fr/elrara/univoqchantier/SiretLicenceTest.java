/*
 * Checks SIRET lookup and licence checks against local test servers that run as a separate process
 * for the whole class; numbers that fail the format or Luhn checks are refused before any request.
 */
package fr.elrara.univoqchantier;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SiretLicenceTest {

    private static Process serveurs;

    /**
     * The servers are started once before all tests and destroyed after them, so every test shares
     * them.
     */
    @BeforeClass
    public static void demarrer() throws Exception { serveurs = Hote.demarrerServeurs(); }

    @AfterClass
    public static void arreter() { serveurs.destroy(); }

    private static JSONObject siret(Hote h, String numero) throws Exception {
        h.pont.verifierSiret(numero);
        return h.reponse("siret");
    }

    @Test
    public void verifierSiretAuRegistre() throws Exception {
        Hote h = new Hote();
        // Spaces are stripped, so the reply carries the 14 digits; this number comes back found,
        // matching and verified.
        JSONObject actif = siret(h, "812 345 676 00017");
        assertTrue(actif.getBoolean("ok"));
        assertEquals("BATI OUEST", actif.getString("nom"));
        assertEquals("81234567600017", actif.getString("siret"));
        assertEquals("12 RUE DES ARTISANS 44000 NANTES", actif.getString("adresse"));
        assertTrue(actif.getBoolean("correspond"));
        assertTrue(actif.getBoolean("verifie"));

        JSONObject cessee = siret(h, "83456789300013");
        assertTrue(cessee.getBoolean("ok"));
        // This number is still found, but verifie is false.
        assertFalse(cessee.getBoolean("verifie"));

        JSONObject siren = siret(h, "845678903");
        // A nine-digit SIREN is accepted; the reply marks it as individual and fills in the full
        // SIRET.
        assertTrue(siren.getBoolean("individuelle"));
        assertEquals("84567890300012", siren.getString("siret"));

        assertEquals("Aucune entreprise trouvée pour ce numéro au registre national.",
                siret(h, "732829320").getString("raison"));
    }

    @Test
    public void numerosRefusesSansAppel() throws Exception {
        Hote h = new Hote();
        // Changing the last digit of the valid number breaks the Luhn check, so the refusal cites
        // Luhn.
        assertTrue(siret(h, "81234567600018").getString("raison").contains("Luhn"));
        assertTrue(siret(h, "1234").getString("raison").startsWith("Saisissez un SIRET"));
    }

    @Test
    public void licenceRefuseeParLePortail() throws Exception {
        Hote h = new Hote();
        h.pont.licence("https://licence.entreprise.example/licence.php");
        JSONObject r = h.reponse("licence");
        assertFalse(r.getBoolean("ok"));
        assertTrue(r.getString("raison").startsWith("Licence refusee"));

        // A licence address on another host is refused with a fixed reason, while the allowed host
        // reaches the portal, which declines.
        h.pont.licence("https://ailleurs.example/licence.php");
        assertEquals("adresse refusee", h.reponse("licence").getString("raison"));
    }
}

/*
 * Starts the real activity under Robolectric and checks what a phone user meets first. It covers
 * loading the bundled page, a save and reload through the JavaScript bridge, and the scripts sent
 * to the page on pause, resume and back. It also checks which links leave the WebView for another
 * app and which stay inside.
 */
package fr.elrara.univoqchantier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemarrageTest {

    @Test
    public void laPageEstChargeeAvecLePont() throws Exception {
        Hote h = new Hote();
        // The activity loads the page from the app's assets as soon as it is set up, so no
        // navigation is needed before the bridge is used.
        assertEquals("file:///android_asset/index.html", h.ombre().getLastLoadedUrl());
        assertTrue(h.act.getAssets().open("index.html").available() > 0);
        // The bridge accepts a JSON state string and returns true; reading it back through charger
        // must give the same project name.
        assertTrue(h.pont.enregistrer("{\"chantiers\":[{\"id\":\"c1\",\"nom\":\"Maison\"}]}"));
        JSONObject etat = new JSONObject(h.pont.charger());
        assertEquals("Maison", etat.getJSONArray("chantiers").getJSONObject(0).getString("nom"));
    }

    @Test
    public void pauseRepriseEtRetourParlentALaPage() {
        Hote h = new Hote();
        h.controleur.pause();
        // Pausing asks the page to save at once, and resuming asks it to check the licence again.
        assertTrue(h.ombre().getLastEvaluatedJavascript().contains("__sauverMaintenant"));
        h.controleur.resume();
        assertTrue(h.ombre().getLastEvaluatedJavascript().contains("__verifierLicenceAuRetour"));

        // The back press is passed to the page's __onAndroidBack, and the page's boolean answer
        // decides the result: "true" means the page handled it and the activity stays open.
        h.act.onBackPressed();
        assertTrue(h.ombre().getLastEvaluatedJavascript().contains("__onAndroidBack"));
        h.ombre().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(h.act.isFinishing());
        h.act.onBackPressed();
        // A "false" answer lets the back press through, so the activity finishes.
        h.ombre().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(h.act.isFinishing());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void lesLiensExternesSortentDuWebView() {
        Hote h = new Hote();
        WebViewClient client = h.ombre().getWebViewClient();
        // An https link returns true (handled outside the WebView) and starts an ACTION_VIEW
        // intent for that same address.
        assertTrue(client.shouldOverrideUrlLoading(h.web, "https://exemple.fr/notice"));
        Intent ouvert = shadowOf(h.act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ouvert.getAction());
        assertEquals("https://exemple.fr/notice", ouvert.getDataString());

        // The app's own asset page stays in the WebView, so nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(h.web, "file:///android_asset/index.html"));
        assertNull(shadowOf(h.act).getNextStartedActivity());
    }
}

/*
 * Runs ChkPwd in a child JVM against the local portal and checks the esito it writes: 00 on a good
 * login, and 91 with "Autenticazione fallita" on a wrong password.
 */
package Evterex;

import static Evterex.Esecuzione.cartella;
import static Evterex.Esecuzione.esegui;
import static Evterex.Esecuzione.portale;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ChkPwdTest {

    @Test
    public void credenziali() throws Exception {
        File dir = cartella();
        assertTrue(esegui("Evterex.ChkPwd", "mario", "mario2026", dir).startsWith("00|Operazione completata"));
        String esito = esegui("Evterex.ChkPwd", "mario", "sbagliata", dir);
        assertTrue(esito, esito.startsWith("91|TsException") && esito.contains("Autenticazione fallita"));
    }

    @Test
    public void sessioneaperta() throws Exception {
        // A direct login leaves lucia a session open. Portale then answers ChkPwd's login with the
        // connId page, which ChkPwd must post back to close that session.
        HttpURLConnection c = (HttpURLConnection) new URL(portale + "/dama/login").openConnection();
        // Keeps the 302 that Portale sends on a successful login visible, instead of following it
        // to the next page.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write("user=lucia&pass=lucia2026".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, c.getResponseCode());
        assertTrue(esegui("Evterex.ChkPwd", "lucia", "lucia2026", cartella()).startsWith("00|"));
    }

    @Test
    public void domandasegreta() throws Exception {
        assertTrue(esegui("Evterex.ChkPwd", "paolo", "paolo2026", cartella()).startsWith("00|"));
    }
}

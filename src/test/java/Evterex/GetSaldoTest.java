/*
 * Runs GetSaldo for three users and checks that acbl holds exactly one line of three amounts, each
 * as eight zero-padded digits.
 */
package Evterex;

import static Evterex.Esecuzione.cartella;
import static Evterex.Esecuzione.esegui;
import static Evterex.Esecuzione.righe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class GetSaldoTest {

    /**
     * A failing esito becomes the assertion message, so the reason shows when a login or a read
     * fails.
     */
    private static List<String> saldo(String utente, String password) throws Exception {
        File dir = cartella();
        String esito = esegui("Evterex.GetSaldo", utente, password, dir);
        assertTrue(esito, esito.startsWith("00|"));
        return righe(new File(dir, "acbl"));
    }

    @Test
    public void layoutrecord() throws Exception {
        assertEquals(List.of(String.format("%08d%08d%08d", 15000, 2000, 0)), saldo("mario", "mario2026"));
    }

    /** lucia reaches the balance through the contract menu. */
    @Test
    public void layouticonto() throws Exception {
        assertEquals(List.of(String.format("%08d%08d%08d", 8000, 1240, 125050)), saldo("lucia", "lucia2026"));
        assertEquals(List.of(String.format("%08d%08d%08d", 0, 0, 3500)), saldo("paolo", "paolo2026"));
    }
}

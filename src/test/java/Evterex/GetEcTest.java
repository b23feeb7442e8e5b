/*
 * Runs GetEc with a dacbl request file in the work folder and checks the fixed-width records it
 * writes to acbl. It also checks the esito when dacbl is missing or holds no usable request.
 */
package Evterex;

import static Evterex.Esecuzione.cartella;
import static Evterex.Esecuzione.esegui;
import static Evterex.Esecuzione.righe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class GetEcTest {

    /**
     * Builds an expected consumption record: "C202605", the day, each of the six texts padded to
     * 128, the amount twice and a one-character flag. consumo("08", ...) is 9+768+18+1 = 796
     * characters.
     */
    private static String consumo(String giorno, String testi, String importo, String flag) {
        StringBuilder b = new StringBuilder("C202605" + giorno);
        for (String t : testi.split("\\|"))
            b.append(String.format("%-128s", t));
        return b + importo + importo + flag;
    }

    /**
     * May 2026 of mario: 2 payments (one summary row each), 7 consumptions (two pages), 3 ICONTO
     * consumptions of MARIO; the annual rows have numbered ids.
     */
    @Test
    public void estrattoconto() throws Exception {
        File dir = cartella();
        // Four requests: annual for 2026, where only the year of A2026xx counts, then May 2026 for
        // the monthly view, the payments and the consumptions.
        Files.writeString(new File(dir, "dacbl").toPath(), "A2026xx\nM202605\nV202605\nC202605\n");
        assertTrue(esegui("Evterex.GetEc", "mario", "mario2026", dir).startsWith("00|"));
        List<String> r = righe(new File(dir, "acbl"));
        assertEquals(3 + 4 + 12 + 2 + 10, r.size());
        // An annual row is "A2026", "00", the description in 50 characters, two eight-digit
        // amounts and 690 spaces. APRILE carries 10000 and 300.
        assertEquals(String.format("A202600%-50s%08d%08d%-690s", "APRILE", 10000, 300, ""), r.get(0));
        assertEquals(String.format("A202600%-50s%08d%08d%-690s", "TOTALE 2026", 35000, 3150, ""), r.get(2));
        // Monthly rows add a one-digit field after the two amounts: 1 on the payment rows, 2 on
        // the consumptions row and 0 on the total.
        assertEquals(String.format("M202605%-50s%08d%08d%1d%-721s", "RICARICA CON BONIFICO", 20000, 0, 1, ""), r.get(3));
        assertEquals(String.format("M202605%-50s%08d%08d%1d%-721s", "RICARICA CON CARTA DI CREDITO", 5000, 0, 1, ""), r.get(4));
        assertEquals(String.format("M202605%-50s%08d%08d%1d%-721s", "CONSUMI", 0, 2850, 2, ""), r.get(5));
        assertEquals(String.format("M202605%-50s%08d%08d%1d%-721s", "TOTALE MAGGIO", 25000, 2850, 0, ""), r.get(6));
        String versamento = String.format("V202605%02d%-256s%08d%08d%-514s", 2, "RICARICA CON BONIFICO", 20000, 20000, "");
        assertEquals(versamento, r.get(7));
        assertEquals(versamento, r.get(19));
        // columns 3 and 4 swapped; the sixth consumption stands on the second page
        String consumo = consumo("08", "ATTO|REGISTRO IMPRESE|GE|ROSA SPA|WEB|DEPOSITO", "-00000400", " ");
        assertEquals(consumo, r.get(14));
        assertEquals(consumo, r.get(26));
        assertEquals(consumo("13", "VISURA|TELEMACO|PD|CELESTI SRL|ICONTO|ORDINARIA", "-00000300", "I"), r.get(30));
        assertEquals(6, r.stream().filter(l -> l.endsWith("I")).count());
    }

    @Test
    public void dacblmancante() throws Exception {
        assertTrue(esegui("Evterex.GetEc", "mario", "mario2026", cartella()).contains("File \"dacbl\" non trovato"));
    }

    @Test
    public void nessunarichiesta() throws Exception {
        File dir = cartella();
        Files.writeString(new File(dir, "dacbl").toPath(), "X202605\nM2026\n");
        assertTrue(esegui("Evterex.GetEc", "mario", "mario2026", dir).contains("Nessuna operazione da eseguire"));
    }
}

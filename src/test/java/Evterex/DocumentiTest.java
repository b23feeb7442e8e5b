/*
 * Runs Numdoc and GetDoc and checks the fixed-width acbl records they write and the files they
 * download into the work folder.
 */
package Evterex;

import static Evterex.Esecuzione.cartella;
import static Evterex.Esecuzione.esegui;
import static Evterex.Esecuzione.leggi;
import static Evterex.Esecuzione.righe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class DocumentiTest {

    @Test
    public void numdoc() throws Exception {
        File dir = cartella();
        assertTrue(esegui("Evterex.Numdoc", "mario", "mario2026", dir).startsWith("00|"));
        // Numdoc writes one line per group: the group name left-justified in 128 characters, then
        // its count in three digits, so "Visure, blocchi, atti" is padded and followed by 012.
        assertEquals(List.of(String.format("%-128s%03d", "Visure, blocchi, atti", 12), String.format("%-128s%03d", "Certificati", 2)),
                righe(new File(dir, "acbl")));
    }

    /** Twelve documents over two list pages; five of them ready, so downloaded. */
    @Test
    public void getdoc() throws Exception {
        File dir = cartella();
        assertTrue(esegui("Evterex.GetDoc", "mario", "mario2026", dir).startsWith("00|"));
        List<String> righe = righe(new File(dir, "acbl"));
        assertEquals(12, righe.size());
        // A download is named after the identifier without its space, an underscore and the
        // portal's file name: "V 1001" and visura1001.pdf give V1001_visura1001.pdf.
        File visura = new File(dir, "V1001_visura1001.pdf");
        assertEquals(String.format("%-128s%-128s%-64s%-64s%-64s%-10s%-32s%-256s", "ROSSI COSTRUZIONI SRL", "Visura ordinaria",
                "RM/1023456", "Disponibile", "V 1001", "02/05/2026", "0,00", visura.getPath()), righe.get(0));
        assertEquals("Visura ordinaria ROSSI COSTRUZIONI SRL RM/1023456", leggi(visura));
        // The widths 128+128+64+64+64+10+32 put the path at column 490, so a document that was not
        // downloaded leaves everything from there on blank.
        assertTrue(righe.get(2).startsWith("VERDI SNC") && righe.get(2).substring(490).isBlank());
        assertEquals("Atto depositato ROSA SPA GE/7005566", leggi(new File(dir, "V1007_atto1007.pdf")));
        assertEquals("Bilancio ARANCIO SPA VR/1209900", leggi(new File(dir, "V1011_bilancio1011.pdf")));
        assertEquals(5, dir.list((d, n) -> n.endsWith(".pdf")).length);
    }

    @Test
    public void nessundocumento() throws Exception {
        assertTrue(esegui("Evterex.GetDoc", "paolo", "paolo2026", cartella()).contains("Nessun dato recuperato"));
    }
}

/*
 * Runs ChkPwd with the DEBUG option and checks two traces in the work folder: logfile.txt, with
 * debug lines and the login request line, and 00001.html, a saved page that holds form1.
 */
package Evterex;

import static Evterex.Esecuzione.cartella;
import static Evterex.Esecuzione.esegui;
import static Evterex.Esecuzione.leggi;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class DebugTest {

    @Test
    public void logfile() throws Exception {
        File dir = cartella();
        assertTrue(esegui("Evterex.ChkPwd", "mario", "mario2026", dir, "DEBUG").startsWith("00|"));
        String log = leggi(new File(dir, "logfile.txt"));
        assertTrue(log, log.contains("[DEBUG]") && log.contains("POST /dama/login HTTP/1.1"));
        assertTrue(leggi(new File(dir, "00001.html")).contains("form1"));
    }
}

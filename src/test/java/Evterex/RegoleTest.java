/*
 * Checks the argument and connection rules through ChkPwd runs, then calls Ecdacbl, ElementUty,
 * Connettore and Peppino directly in this JVM. The direct calls share the RigaComando singleton:
 * its work folder is set once before the tests, and the test that changes its proxy puts it back.
 */
package Evterex;

import static Evterex.Esecuzione.cartella;
import static Evterex.Esecuzione.esegui;
import static Evterex.Esecuzione.lancia;
import static Evterex.Esecuzione.leggi;
import static Evterex.Esecuzione.portale;
import static Evterex.Esecuzione.porta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;

import uty.Connettore;
import uty.ElementUty;
import uty.TsException;

public class RegoleTest {

    private static File dir;

    /** Work folder of this JVM's own Environment: setTempdir may run only once. */
    @BeforeClass
    public static void prepara() throws Exception {
        dir = cartella();
        RigaComando.getInstance().setTempdir(dir.getPath());
    }

    /**
     * The arguments go in unchanged, with no NOWIN added. The esito is read from the working
     * folder, since the folder argument may be missing or invalid.
     */
    private static String esitoincorrente(String... argomenti) throws Exception {
        File cwd = cartella();
        lancia(portale, cwd, "Evterex.ChkPwd", argomenti);
        return leggi(new File(cwd, "esito"));
    }

    @Test
    public void argomenti() throws Exception {
        String d = cartella().getPath();
        // Two arguments give the count error, and a folder that does not exist gives the folder
        // error. After that, a proxy with an empty host, a port that is not a number and a
        // non-numeric TIMEOUT each give their own message.
        assertTrue(esitoincorrente("mario", "mario2026").contains("Numero di argomenti non valido"));
        assertTrue(esitoincorrente("mario", "mario2026", d + "/manca").contains("Direttorio Temporaneo non valido"));
        assertTrue(esitoincorrente("mario", "mario2026", d, "PROXY=:80").contains("Proxy Host non valido"));
        assertTrue(esitoincorrente("mario", "mario2026", d, "PROXY=h:x").contains("Proxy Port non valida"));
        assertTrue(esitoincorrente("mario", "mario2026", d, "TIMEOUT=abc").contains("Timeout non numerico"));
    }

    @Test
    public void proxy() throws Exception {
        File d = cartella();
        // The .invalid domain never resolves, so success shows that the requests went through the
        // proxy, which is the portal itself. Portale routes requests only by their path.
        lancia("http://portale.invalid", d, "Evterex.ChkPwd", "mario", "mario2026", d.getPath(), "NOWIN", "PROXY=127.0.0.1:" + porta);
        assertTrue(leggi(new File(d, "esito")).startsWith("00|"));
    }

    @Test
    public void sotimeout() throws Exception {
        // The socket queues connections in its backlog but never answers, so with SOTIMEOUT=300
        // the read times out.
        try (ServerSocket muto = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            File d = cartella();
            lancia("http://127.0.0.1:" + muto.getLocalPort(), d, "Evterex.ChkPwd", "mario", "mario2026", d.getPath(), "NOWIN", "SOTIMEOUT=300");
            assertTrue(leggi(new File(d, "esito")).contains("SocketTimeoutException"));
        }
    }

    @Test
    public void popolainput() throws Throwable {
        // popolainput reads dacbl from the folder set in prepara. A2026xx keeps only its year and
        // M202605 its year and month. V2026, X202605, C2026055 and the blank line are dropped, and
        // V202604 is kept, all in file order.
        Files.writeString(new File(dir, "dacbl").toPath(), "A2026xx\nM202605\nV2026\nX202605\nC2026055\n\nV202604\n");
        List<TreeMap<String, String>> r = Ecdacbl.popolainput();
        assertEquals(List.of(Map.of("tipo", "A", "anno", "2026"), Map.of("tipo", "M", "anno", "2026", "mese", "05"),
                Map.of("tipo", "V", "anno", "2026", "mese", "04")), r);
        // With only blank lines no request survives, and popolainput throws instead of returning
        // an empty list.
        Files.writeString(new File(dir, "dacbl").toPath(), "\n\n");
        try {
            Ecdacbl.popolainput();
            fail();
        } catch (TsException e) {
            assertEquals("Nessuna operazione da eseguire", e.getMessage());
        }
    }

    @Test
    public void normalizzarichiesta() throws Throwable {
        Connettore co = new Connettore();
        // generaget makes the fetched page the base for relative actions. /dama/login resolves
        // against the host, and "scar\r\nica " loses its line breaks and trailing space and
        // resolves beside /documenti/lista. After /menu, "saldo" gives /saldo.
        co.generaget(portale + "/documenti/lista");
        assertEquals("http://altro.example/x", ElementUty.normalizzarichiesta(co, "http://altro.example/x"));
        assertEquals(portale + "/dama/login", ElementUty.normalizzarichiesta(co, "/dama/login"));
        assertEquals(portale + "/documenti/scarica", ElementUty.normalizzarichiesta(co, "scar\r\nica "));
        co.generaget(portale + "/menu");
        assertEquals(portale + "/saldo", ElementUty.normalizzarichiesta(co, "saldo"));
        try {
            ElementUty.normalizzarichiesta(co, null);
            fail();
        } catch (TsException e) {
            assertEquals("Errore normalizzazione url (action = null)", e.getMessage());
        }
    }

    /** A download named by the portal only as "inline" is saved as Unknown. */
    @Test
    public void contentdisposition() throws Exception {
        // A loopback server on a free port answers any path with three bytes and a
        // Content-Disposition of plain "inline", with no filename.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "application/pdf");
            ex.getResponseHeaders().set("Content-Disposition", "inline");
            ex.sendResponseHeaders(200, 3);
            ex.getResponseBody().write("pdf".getBytes());
            ex.close();
        });
        server.start();
        try {
            Connettore co = new Connettore();
            co.generaget("http://127.0.0.1:" + server.getAddress().getPort() + "/doc");
            assertEquals("Unknown", co.cdfn);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void te1() throws Exception {
        assertEquals("-1000", lancia(portale, cartella(), "Evterex.te1").trim());
    }

    @Test
    public void peppino() throws Exception {
        // Points the shared RigaComando at the portal as a proxy so that Peppino's requests reach
        // it. The finally block clears the host and port again so that later tests in this JVM do
        // not inherit them.
        RigaComando rc = RigaComando.getInstance();
        rc.setProxyhost("127.0.0.1");
        rc.setProxyport(porta);
        try {
            rc.setCo(new Connettore());
            new Peppino().autentica();
            assertNotNull(RigaComando.getCo().s.getElementById("form1"));
        } finally {
            rc.setProxyhost(null);
            rc.setProxyport(0);
        }
    }
}

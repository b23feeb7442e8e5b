/*
 * The class initializer starts Portale.java once per test JVM on a free loopback port and waits
 * until it accepts connections. lancia runs a program's main in a child JVM pointed at a portal
 * base through evterex.url. esegui adds the usual arguments and returns the esito file. Each child
 * runs in its own working folder, so each test's files stay apart.
 */
package Evterex;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in portal once for all tests and runs the programs as child processes, started
 * as README says.
 */
class Esecuzione {

    static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * The port is found by binding port 0 and closing the socket at once; the number is then
     * handed to Portale.
     */
    static final int porta = portalibera();
    static final String portale = "http://127.0.0.1:" + porta;

    static {
        try {
            Process p = new ProcessBuilder(JAVA, "stubs/portale/Portale.java", String.valueOf(porta), "stubs/portale/dati.txt")
                    .redirectErrorStream(true).redirectOutput(new File("target/portale.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            // Polls every 100 ms. After 301 failed connects, about 30 seconds, the last error is
            // rethrown.
            for (int i = 0; ; i++) {
                try (Socket s = new Socket("127.0.0.1", porta)) {
                    break;
                } catch (IOException e) {
                    if (i == 300)
                        throw e;
                    Thread.sleep(100);
                }
            }
        } catch (Exception e) {
            // An exception here fails the class initialization, so every test that touches
            // Esecuzione fails.
            throw new IllegalStateException(e);
        }
    }

    static int portalibera() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static File cartella() throws IOException {
        return Files.createTempDirectory("evterex").toFile();
    }

    /**
     * Runs a program's main with the portal at base, in folder cwd; returns what it printed.
     */
    static String lancia(String base, File cwd, String programma, String... argomenti) throws Exception {
        // The classpath takes the compiled classes and every jar in target/lib. Headless mode
        // keeps the programs from opening windows.
        List<String> comando = new ArrayList<>(List.of(JAVA, "-Djava.awt.headless=true", "-Devterex.url=" + base, "-cp",
                new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/lib").getAbsolutePath() + "/*", programma));
        comando.addAll(Arrays.asList(argomenti));
        File uscita = File.createTempFile("uscita", ".txt");
        Process p = new ProcessBuilder(comando).directory(cwd).redirectErrorStream(true).redirectOutput(uscita).start();
        // A program still running after 60 seconds is killed and the test fails.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IllegalStateException(programma + " non termina");
        }
        return leggi(uscita);
    }

    /**
     * Runs a program against the stand-in with NOWIN, work folder dir; returns its esito.
     */
    static String esegui(String programma, String utente, String password, File dir, String... opzioni) throws Exception {
        List<String> argomenti = new ArrayList<>(List.of(utente, password, dir.getPath(), "NOWIN"));
        argomenti.addAll(Arrays.asList(opzioni));
        // The program's printed output is dropped here. Only the esito file it leaves in dir
        // counts, and reading fails if there is none.
        lancia(portale, dir, programma, argomenti.toArray(new String[0]));
        return leggi(new File(dir, "esito"));
    }

    static String leggi(File f) throws IOException {
        // ISO-8859-1 maps every byte to one character, so any file content reads without decoding
        // errors.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
    }

    static List<String> righe(File f) throws IOException {
        return Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1);
    }
}

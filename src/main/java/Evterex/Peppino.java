package Evterex;

import java.io.IOException;

import uty.Environment;

/**
 * Classe di test di accesso tramite il connettore
 */
public class Peppino {
    
    /**
     * Esegue una richiesta di prova
     */
    public void autentica() {
        // IO errors are ignored; this is only a connection test.
        try {
            Environment.getCo().generaget("http://www.gestionale.example");
        } catch (IOException ex) {
        }
    }
    
}

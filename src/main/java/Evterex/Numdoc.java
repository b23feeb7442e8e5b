/*
 * Counts the documents on the site: after login it loads the document urls, calls Documenti.conta
 * and logs out, then writes one fixed-width line per returned map. Logout runs before the
 * empty-result check, so an empty list still logs out before the NO_DATA error.
 */
package Evterex;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import uty.Connettore;
import uty.Datainout;
import uty.Gerrori;
import uty.TsException;

public class Numdoc {
    
    public static void main(String[] args) {
        RigaComando.getInstance().setCheckdacbl(false);
        RigaComando.getInstance().setArgomenti(args);
        RigaComando.getInstance().setNarg(3);
        RigaComando.getInstance().go();
        RigaComando.getInstance().getVi("Accesso sito Evterex", "");
        RigaComando.getInstance().attivavideo();
        RigaComando.getInstance().setCo(new Connettore());
        List<String> toout;
        try {
            Accesso.autentica();
            Documenti.recuperaurlsdocumenti();
            List<TreeMap<String, String>> rit = Documenti.conta();
            Accesso.logout();            
            if (rit.isEmpty()) {
                throw new TsException(TsException.eErrori.NO_DATA);
            }
            toout = new ArrayList<String>();
            for (TreeMap<String, String> ele : rit) {
                // Description left-justified in 128 characters, then the count as three
                // zero-padded digits: 'certificati' with '5' gives 'certificati', 117 spaces and
                // '005'; a non-numeric count makes parseInt throw into the catch.
                toout.add(String.format("%-128s%03d", ele.get("descrizione"), Integer.parseInt(ele.get("elementi"))));
            }
            Datainout.scriviout(toout);
        } catch (Throwable t) {
            new Gerrori(t,new Numdoc().getClass());
            Gerrori.scrivierrore();
            System.exit(0);
        }
        Gerrori.opok();
    }
    
}

/*
 * Logs in through main, then walks the site's personal-data pages to read the balance.
 * recuperaurlsdatipersonali starts from the page held after login, follows the 'il mio conto' link
 * or the personal-data link, and fills EvterexUrl.mapurldatipersonali. recuperasaldo opens the
 * saldo url from that map, reposts the balance form and parses tariff, rights and iconto amounts
 * from one of two page layouts. Both methods search co.s as the page loaded by the last request,
 * so the calls must run in the order main uses.
 */
package Evterex;

import java.util.List;

import net.htmlparser.jericho.Element;

import uty.Connettore;
import uty.Datainout;
import uty.ElementAttr;
import uty.ElementUty;
import uty.FormEntity;
import uty.Gerrori;
import uty.TsException;

/**
 * Reads the account balance from the Evterex site and returns it as a fixed-width record; the
 * personal-data menu urls must already be loaded by recuperaurlsdatipersonali.
 */
public class GetSaldo {
    
    /**
     * recupera il saldo dal conto con le informazioni ricevute
     * @return String 
     * @throws java.lang.Throwable 
     */
    public static String recuperasaldo() throws Throwable {
        String saldototale;
        
        saldototale = "";
        
        RigaComando rc = RigaComando.getInstance();
        Connettore co = RigaComando.getCo();
        
        rc.settalabel("Recupero Saldo");

        // Fails fast when no saldo url was stored, which happens when the menu list had no 'saldo'
        // link.
        if ( EvterexUrl.mapurldatipersonali.isEmpty() ||
             !EvterexUrl.mapurldatipersonali.containsKey(EvterexUrl.textasaldo)) {
            TsException err = new TsException(TsException.eErrori.MAPPA_RIFERIMENTI_MENU_NOT_FOUND);
            err.setMessage(err.getMessage() + " (Voci Menù dati personali non rilevate lista: " + EvterexUrl.idulmenudatipersonali + ")");
            throw err;
        }
        rc.videolog("Recupero saldo in corso ...");
        co.generaget(EvterexUrl.mapurldatipersonali.get(EvterexUrl.textasaldo));
        Element formsaldo;
        if ((formsaldo = ElementUty.getelement(co.s, "form", "name", EvterexUrl.attnameformsaldo)) == null) {
            TsException err = new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
            err.setMessage(err.getMessage() + " (" + EvterexUrl.attnameformsaldo + ")");
            throw err;
        }
        ElementAttr ea = new ElementAttr();
        ea.setelement(formsaldo, EvterexUrl.attnameformsaldo);
        // The action goes through ElementUty.normalizzarichiesta with the connector, as every href
        // or onclick url in this class does, before it is requested.
        String action = ElementUty.normalizzarichiesta(co, ea.getattributo("action"));
        // Only hidden inputs are copied into the post body, each by its name and value; other
        // inputs in the form are not sent.
        List<Element> hiddens = ElementUty.getallelements(formsaldo, "input", "type", "hidden");
        FormEntity fe = new FormEntity();
        for (Element hidden : hiddens) {
            ea.setelement(hidden, "");
            fe.addnvps(ea.getattributo("name"), ea.getattributo("value"));
        }
        co.generapost(action,fe.generaentity());
        // Reset to null so the test below can tell whether the record div was found: when the
        // ElementAttr constructor throws TsException, ea keeps this null.
        ea = null;
        ElementAttr eaidp = null;
        ElementAttr eaboel = null;
        int tariffa = 0;
        int diritti = 0;
        int icontosaldo = 0;
        try {
            ea = new ElementAttr(co.s, EvterexUrl.divcontentsaldo);
            icontosaldo = 0;
        } catch (TsException te) {
            rc.videolog("Div " + EvterexUrl.divcontentsaldo + " no rilevata, tento con dati iconto");
        }
        if (ea == null) {
            // Outside any try: if neither the record div nor saldoIDP exists, this exception
            // leaves the method.
            eaidp = new ElementAttr(co.s, EvterexUrl.icontodividp);
            try {
                // The BOEL div is optional; if it is missing, tariff and rights stay 0.
                eaboel = new ElementAttr(co.s, EvterexUrl.icontodivboel);
            } catch (Throwable t) {
                rc.videolog("Div " + EvterexUrl.icontodivboel + " non rilevata, dati tariffa, diritti non disponibili");
            }
        }
        if (ea != null) {
            Element divrecord = ElementUty.getelement(ea.getelement(), "div", "id", EvterexUrl.divdettagliosaldo);
            // At most two labels of each id are collected, and exactly two of each are required
            // below.
            List<Element> testate = ElementUty.getallelements(divrecord, "label", "id", EvterexUrl.labelidsaldotestata, 2);
            List<Element> dettagli = ElementUty.getallelements(divrecord, "label", "id", EvterexUrl.labelidsaldodettaglio, 2);
            if (testate.size() != 2 ||
                dettagli.size() != 2 ||
                !testate.get(0).getTextExtractor().toString().toLowerCase().equals(EvterexUrl.patternsaldotariffa) ||
                !testate.get(1).getTextExtractor().toString().toLowerCase().equals(EvterexUrl.patternsaldodiritti)) {
               throw new TsException(TsException.eErrori.NO_FIELD_SALDO_FOUND);
            }
            // Text from the first '&#' to the end is cut, then every non-digit is removed, so
            // '1.234,56' becomes 123456; a text with no digits makes parseInt throw
            // NumberFormatException.
            tariffa = Integer.parseInt(dettagli.get(0).getTextExtractor().toString().replaceAll("&#.+$", "").replaceAll("\\D+",""));
            diritti = Integer.parseInt(dettagli.get(1).getTextExtractor().toString().replaceAll("&#.+$", "").replaceAll("\\D+", ""));
        }
        if (eaidp != null) {
            icontosaldo = -1;
            Element pidp;
            if ((pidp = ElementUty.getelement(eaidp.getelement(), "p", "style", null)) == null) {
                TsException e = new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
                e.setMessage("Impossibile recuperare dati ICONTO o altri dati relativi a Tariffa / Diritti");
                throw e;
            }
            icontosaldo = Integer.parseInt(pidp.getTextExtractor().toString().replaceAll("&#.+$", "").replaceAll("\\D+", ""));
            if (eaboel != null) {
                Element tableboel = ElementUty.getelement(eaboel.getelement(), "table", "style", null);
                List<Element> tdboel = tableboel.getAllElements("font");
                // In this layout the first font holds rights and the second tariff, the reverse of
                // the record layout; with any other count both stay 0.
                if (tdboel.size() == 2) {
                    diritti = Integer.parseInt(tdboel.get(0).getTextExtractor().toString().replaceAll("&#.+$", "").replaceAll("\\D+", ""));
                    tariffa = Integer.parseInt(tdboel.get(1).getTextExtractor().toString().replaceAll("&#.+$", "").replaceAll("\\D+", ""));
                }
                if (icontosaldo == -1) {
                    TsException e = new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
                    e.setMessage("Impossibile recuperare dati ICONTO o altri dati relativi a Tariffa / Diritti");
                    throw e;
                }
            }
        }
        // Three zero-padded 8-digit fields, tariff, rights, iconto: 123456, 7890 and 0 give
        // 001234560000789000000000, and a value with more than eight digits widens its field.
        saldototale = String.format("%08d%08d%08d", tariffa, diritti, icontosaldo);
        return(saldototale);
    }
    
    /**
     * Recupera le urls per i dati personali
     * @throws java.lang.Throwable 
     */
    public static void recuperaurlsdatipersonali() throws Throwable {
        RigaComando rc = RigaComando.getInstance();
        Connettore co = RigaComando.getCo();
        rc.settalabel("Recupero Urls");
        rc.videolog("Recupero Urls dati Personali...");
        // The MenuC div must exist on the current page, the one left by Accesso.autentica in main.
        ElementAttr ea = new ElementAttr(co.s, EvterexUrl.iddivdatipersonali);
        Element e = null;
        String chiave;
        // The personal-data title is tried first and Area Utente second; e keeps the first match
        // and later supplies the onclick url.
        if( (e = ElementUty.getelement(ea.getelement(), "a", "title", EvterexUrl.patterndatipersonali)) == null &&
            (e = ElementUty.getelement(ea.getelement(), "a", "title", EvterexUrl.patternareautente)) == null  ) {
            TsException err = new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
            err.setMessage(err.getMessage() + " (Voci Menù dati personali non rilevate)");
            throw err;
        }
        List<Element> menu3s = ElementUty.getallelements(co.s.getFirstElement("body"),"a","onclick", null);
        String comp = "";
        boolean contratto = false;
        for (Element menu3: menu3s) {
            // Anchor text is trimmed, stripped of CRLF pairs and lowercased, so '  Il mio conto '
            // compares as 'il mio conto'.
            comp=menu3.getTextExtractor().toString().trim().replaceAll("\r\n", "").toLowerCase();
            // 'il mio contratto' only raises the flag; the first 'il mio conto' after it supplies
            // the url and ends the scan, while one before it is ignored.
            if (comp.equals(EvterexUrl.textilmiocontratto)) {
                contratto = true;
                continue;
            }
            if (contratto && comp.equals(EvterexUrl.textilmioconto)) {
                ea.setelement(menu3, comp);
                EvterexUrl.urlilmioconto=ElementUty.normalizzarichiesta(co, ea.getattributo("href"));
                break;
            }
        }
        // With the contract menu present, a missing 'il mio conto' link is an error instead of a
        // fallback to the onclick url.
        if (contratto && EvterexUrl.urlilmioconto.isEmpty()) {
            TsException err = new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
            err.setMessage(err.getMessage() + " (Voci Menù dati personali non rilevate per la configurazione 'Contratto')");
            throw err;
        }
        if (EvterexUrl.urlilmioconto.isEmpty()) {
            ea.setelement(e, EvterexUrl.patterndatipersonali);
            // The greedy first pattern drops everything up to the last ",'" and the second drops
            // the final character and ')', so apri('x','/dati.do') yields /dati.do.
            String onclick = ea.getattributo("onclick").replaceAll("^.+,'", "").replaceAll(".\\)$", "");
            EvterexUrl.urldatipersonali = ElementUty.normalizzarichiesta(co, onclick);
            co.generaget(EvterexUrl.urldatipersonali);
        } else {
            co.generaget(EvterexUrl.urlilmioconto);
        }
        ea = new ElementAttr(co.s, EvterexUrl.idulmenudatipersonali);
        List<Element> menuitems = ea.getelement().getAllElements("a");
        if (menuitems.isEmpty()) {
            TsException err = new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
            err.setMessage(err.getMessage() + " (Voci Menù dati personali non rilevate)");
            throw err;
        }
        String comparatore = "";
        // Only the three known texts become keys and other items are skipped; a repeated text
        // overwrites the earlier url through put.
        for (Element menuitem : menuitems) {
            chiave = null;
            comparatore = menuitem.getTextExtractor().toString().trim().replaceAll("\r\n","").toLowerCase();
            ea.setelement(menuitem, comparatore);
            if (comparatore.equals(EvterexUrl.textasaldo)) {
                chiave = EvterexUrl.textasaldo;
            } else if (comparatore.equals(EvterexUrl.textaec)) {
                chiave = EvterexUrl.textaec;
            } else if (comparatore.equals(EvterexUrl.textaaf)) {
                chiave = EvterexUrl.textaaf;
            }
            if (chiave == null) {
                continue;
            }
            EvterexUrl.mapurldatipersonali.put(chiave, ElementUty.normalizzarichiesta(co, ea.getattributo("href")));
        }
        // Fails only when none of the three items matched; a missing saldo alone is caught later
        // by recuperasaldo, and entries from an earlier call are never removed.
        if (EvterexUrl.mapurldatipersonali.isEmpty()) {
            TsException err = new TsException(TsException.eErrori.MAPPA_RIFERIMENTI_MENU_NOT_FOUND);
            err.setMessage(err.getMessage() + " (Voci Menù dati personali non rilevate lista: " + EvterexUrl.idulmenudatipersonali + ")");
            throw err;
        }
        rc.settalabel("");
    }
    
    public static void main(String[] args) {
        RigaComando.getInstance().setCheckdacbl(false);
        RigaComando.getInstance().setArgomenti(args);
        // Set before go, which reads user, password and temp directory from the first three
        // arguments.
        RigaComando.getInstance().setNarg(3);
        RigaComando.getInstance().go();
        RigaComando.getInstance().getVi("Accesso sito Evterex", "");
        RigaComando.getInstance().attivavideo();
        RigaComando.getInstance().setCo(new Connettore());      
        try {
            Accesso.autentica();
            recuperaurlsdatipersonali();
            Datainout.scriviout(recuperasaldo());
            Accesso.logout();           
        } catch (Throwable t) {
            new Gerrori(t,new GetSaldo().getClass());
            Gerrori.scrivierrore();
            System.exit(0);
        }
        Gerrori.opok();
    }
}

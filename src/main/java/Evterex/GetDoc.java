/*
 * documenti opens a category page, posts its form, follows the result frame and walks the paged
 * list of records, turning each record into one fixed-width line and downloading the file of
 * records whose state is Disponibile or Pronto. main runs the whole chain on one session: login,
 * submenu URLs, category counts, then documenti only for the category "visure, blocchi, atti",
 * logout, and writing the lines through Datainout.scriviout. Every request replaces the
 * connection's parsed page co.s, so each step reads the reply to the one before, and a snapshot of
 * the list page is kept so paging still works after the downloads.
 */
package Evterex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

import uty.Connettore;
import uty.Datainout;
import uty.ElementAttr;
import uty.ElementUty;
import uty.FormEntity;
import uty.Gerrori;
import uty.TsException;

public class GetDoc {

    /**
     * Returns one line per record kept, across all pages read; a page without record blocks ends
     * the walk and returns what was gathered so far.
     */
    public static List<String> documenti(String descrizione, String url) throws Throwable {

        List<String> ritorno = new ArrayList<String>();
        RigaComando rc = RigaComando.getInstance();
        Connettore co = RigaComando.getCo();

        rc.settalabel("Recupero " + descrizione.trim());

        co.generaget(url);
        ElementAttr ea = new ElementAttr(co.s, EvterexUrl.patternidformriepilogo);
        String action = null;

        if ((action = ea.getattributo("action")) == null) {
            TsException err = new TsException(TsException.eErrori.ATTRIBUTE_NOT_FOUND);
            err.setMessage(err.getMessage(), " (Form: riform Attributo : action)");
            throw err;
        }

        FormEntity fe = new FormEntity();
        String name = null;
        String value = null;

        for (Element e : ElementUty.getallelements(ea.getelement(), "input", "type", "hidden")) {
            ea.setelement(e,"");
            if (((value = ea.getattributo("value")) != null) && ((name = ea.getattributo("name")) != null)) {
                fe.addnvps(name, value);
            }
        }

        // The reply is a frameset whose frame EvterexUrl.framedocrisultato holds the result list,
        // loaded below through its src.
        co.generapost(ElementUty.normalizzarichiesta(co, action), fe.generaentity());
        Element e = null;

        if ((e = ElementUty.getelement(co.s, "frame", "name", EvterexUrl.framedocrisultato)) == null) {
            TsException err = new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
            err.setMessage(err.getMessage(), " (Frame: risultato_lista_down)");
            throw err;
        }

        ea.setelement(e, EvterexUrl.framedocrisultato);

        String src = null;

        if ((src = ea.getattributo("src")) == null) {
            TsException err = new TsException(TsException.eErrori.ATTRIBUTE_NOT_FOUND);
            err.setMessage(err.getMessage(), " (Frame: risultato_lista_down Attributo : src)");
            throw err;
        }

        co.generaget(ElementUty.normalizzarichiesta(co, src));
        // The page count is the number of links in the paginazione element minus one, so 4 links
        // give 3 pages; with no such element pagine stays 0 and only the first page is read.
        Element paginazione = co.s.getElementById("paginazione");
        int pagine = 0;
        int k = 0;
        if (paginazione != null) {
            List<Element> hpag = paginazione.getAllElements("a");
            pagine = hpag.size() - 1;
        }

        while (true) {
            // A snapshot of the list page is taken before the per-record download posts replace
            // co.s; the paging form is read from this snapshot afterwards.
            Source sapag = new Source(co.s);
            ea.setelement(ElementUty.getelement(co.s, "form", "name", EvterexUrl.formnamedownload));

            if ((action = ea.getattributo("action")) == null) {
                TsException err = new TsException(TsException.eErrori.ATTRIBUTE_NOT_FOUND);
                err.setMessage(err.getMessage(), " (Form: riform Attributo : action)");
                throw err;
            }
            action = ElementUty.normalizzarichiesta(co, action);
            fe = new FormEntity();

            // The download form's hidden fields are shared by all records, except the file and
            // inquiry fields, which are set per record below.
            for (Element el : ElementUty.getallelements(ea.getelement(), "input", "type", "hidden")) {
                ea.setelement(el, "");
                if (((value = ea.getattributo("value")) != null) && ((name = ea.getattributo("name")) != null) &&
                        !name.equals(EvterexUrl.patternnamefile) && !name.equals(EvterexUrl.patternnamestringaInquiry) ) {
                    fe.addnvps(name, value);
                }
            }

            // ea pointed at the last hidden input, so it is rebuilt over the content element,
            // where the record blocks are searched by id.
            ea = new ElementAttr(co.s, "content");
            List<Element> dettagli = ElementUty.getallelements(ea.getelement(), "div", "id", EvterexUrl.dividdettagliorecord);

            if (dettagli.isEmpty()) {
                return ritorno;
            }

            Element eragsoc = null;
            String sragsoc = null;

            Element bloccosxdett = null;
            Element bloccoctdett = null;
            Element bloccodxdett = null;

            for (Element dettaglio : dettagli) {

                String documento = "";
                String provnrea = "";
                String stato = "";
                String identificativo = "";
                String datarichiesta = "";
                String residuo = "";
                String nomefile = "";

                // A record without its company-name block is skipped without a message.
                if ((eragsoc = ElementUty.getelement(dettaglio, "div", "class", EvterexUrl.patternclassragsoc)) == null) {
                    continue;
                }

                sragsoc = eragsoc.getTextExtractor().toString().trim();
                
                if ((bloccosxdett = ElementUty.getelement(dettaglio, "div", "id", EvterexUrl.patterniddettsx)) == null) {
                    rc.videolog("Blocco dettaglio sinistra non trovato.Scarto record");
                    continue;
                }

                // The left block needs at least three <b> elements, read in order as document,
                // provnrea and state; the right block below gives identifier, request date and
                // remaining value the same way.
                List<Element> righe = bloccosxdett.getAllElements("b");

                if (righe.isEmpty() || righe.size() < 3) {
                    rc.videolog("Numero elementi dettaglio sinistra non valido.Scarto record");
                    continue;
                }

                documento = righe.get(0).getTextExtractor().toString().trim();
                provnrea = righe.get(1).getTextExtractor().toString().trim();
                stato = righe.get(2).getTextExtractor().toString().trim();

                //ignorato
                if ((bloccoctdett = ElementUty.getelement(dettaglio, "div", "id", EvterexUrl.patterniddettct)) == null) {
                    continue;
                }

                if ((bloccodxdett = ElementUty.getelement(dettaglio, "div", "id", EvterexUrl.patterniddettdx)) == null) {
                    rc.videolog("Blocco dettaglio destra non trovato.Scarto record");
                    continue;
                }

                righe = bloccodxdett.getAllElements("b");

                if (righe.isEmpty() || righe.size() < 3) {
                    rc.videolog("Numero elementi dettaglio destra non valido.Scarto record");
                    continue;
                }

                identificativo = righe.get(0).getTextExtractor().toString().trim();
                datarichiesta = righe.get(1).getTextExtractor().toString().trim();
                residuo = righe.get(2).getTextExtractor().toString().trim();

                if (stato.equalsIgnoreCase("Disponibile") || stato.equalsIgnoreCase("Pronto")) {
                    Element inquiry = ElementUty.getelementstartwith(dettaglio, "input", "name", EvterexUrl.patternnameinquiry);
                    Element chkfile = ElementUty.getelementstartwith(dettaglio, "input", "id", EvterexUrl.patternidfile);
                    if (inquiry == null || chkfile == null) {
                        continue;
                    }
                    // Each record posts its own copy of the shared fields, so the file and inquiry
                    // values of one record never reach the next.
                    FormEntity fe1 = new FormEntity();
                    fe1.addallnvps(fe.getNvps());
                    ea.setelement(inquiry,"");
                    // The inquiry value is wrapped as "-value-,", so a value of 77 is sent as
                    // "-77-,".
                    fe1.addnvps(EvterexUrl.patternnamestringaInquiry, "-" + ea.getattributo("value") + "-,");
                    ea.setelement(chkfile,"");
                    fe1.addnvps(EvterexUrl.patternnamefile, ea.getattributo("value"));
                    co.generapost(action, fe1.generaentity());
                    // The file name is the identifier with all whitespace removed, an underscore
                    // and co.cdfn as set by the download post: identifier "AB 12" gives "AB12_"
                    // followed by co.cdfn.
                    String nomedoc = identificativo.replaceAll("\\s+", "") + "_" + co.cdfn;
                    // A name with a path separator differs from its own getName, and such a record
                    // is left out of the output entirely, like a record missing its inquiry or
                    // file input above.
                    if (!new File(nomedoc).getName().equals(nomedoc)) {
                        rc.videolog("Nome file non valido.Scarto record");
                        continue;
                    }
                    nomefile = RigaComando.getTempdir() + File.separator + nomedoc;
                    // When there is no entity or writing fails, the record is still written, with
                    // an empty file name.
                    if (co.entity == null || !co.scrivifile(nomefile))
                        nomefile = "";
                }
                // Fields are left-aligned and padded to fixed widths summing to 746 characters; a
                // longer value is not cut, so that line grows past 746.
                ritorno.add(String.format("%-128s%-128s%-64s%-64s%-64s%-10s%-32s%-256s",
                        sragsoc, documento, provnrea, stato, identificativo,
                        datarichiesta, residuo, nomefile));
            }
            // k is the index of the page just read, counted from 0. The next page starts at offset
            // k*10 after k++, which assumes 10 records per page.
            if (pagine > 0 && k + 1 < pagine) {
                k++;

                FormEntity fepag = new FormEntity();
                ElementAttr eapag = new ElementAttr();
                // The paging form comes from the snapshot; every hidden field is copied except the
                // file and inquiry ones, and prima is replaced with the offset of the next page.
                eapag.setelement(ElementUty.getelement(sapag, "form", "name", "form1"));
                fepag.setUrl(ElementUty.normalizzarichiesta(co, eapag.getattributo("action")));

                for (Element el : ElementUty.getallelements(eapag.getelement(), "input", "type", "hidden")) {
                    eapag.setelement(el,"");
                    if ((value = eapag.getattributo("value")) != null && (name = eapag.getattributo("name")) != null &&
                            !name.equals(EvterexUrl.patternnamefile) && !name.equals(EvterexUrl.patternnamestringaInquiry) ) {
                        if(name.equals("prima")){
                            fepag.addnvps("prima",String.valueOf(k*10));
                        }else{
                            fepag.addnvps(name, value);
                        }
                    }
                }
                // This post loads the next list page into co.s and the loop starts over with it;
                // after the last page the loop breaks.
                co.generapost(fepag.getUrl(), fepag.generaentity());
                continue;
            }
            break;
        }
        return ritorno;
    }

    public static void main(String[] args) {
        RigaComando.getInstance().setCheckdacbl(false);
        RigaComando.getInstance().setArgomenti(args);
        RigaComando.getInstance().setNarg(3);
        RigaComando.getInstance().go();
        RigaComando.getInstance().getVi("Accesso sito Evterex", "");
        RigaComando.getInstance().attivavideo();
        RigaComando.getInstance().setCo(new Connettore());
        try {
            Accesso.autentica();
            Documenti.recuperaurlsdocumenti();
            List<TreeMap<String, String>> rit = Documenti.conta();
            if (rit.isEmpty()) {
                Accesso.logout();
                throw new TsException(TsException.eErrori.NO_DATA);
            }
            List<String> toout = new ArrayList<String>();
            for (TreeMap<String, String> ele : rit) {
                // Only the category whose description matches "visure, blocchi, atti", ignoring
                // case, is fetched; counts for the others are read but not used.
                if(ele.get("descrizione").equalsIgnoreCase("visure, blocchi, atti")){
                        toout.addAll(documenti(ele.get("descrizione"),ele.get("href")));
                }
            }
            // The session is closed before the empty check and the write, so a NO_DATA error still
            // comes after logout; the same happens when conta finds no categories.
            Accesso.logout();
            //uscita
            if (toout.isEmpty()) {
                throw new TsException(TsException.eErrori.NO_DATA);
            }

            Datainout.scriviout(toout);
        } catch (Throwable t) {
            new Gerrori(t, new GetDoc().getClass());
            Gerrori.scrivierrore();
            System.exit(0);
        }
        Gerrori.opok();
    }
}

/*
 * Works on the session opened by Accesso.autentica. recuperaurlsdocumenti reads the document
 * submenu from the current page, which autentica leaves on the menu frame, and stores each known
 * entry's URL in EvterexUrl.mapurldocumenti under its keyword. conta then opens the summary entry
 * from that map, posts its form, follows the count frame and returns one map per document category
 * with its description, count and link. recuperaurlsdocumenti must therefore run first: conta
 * throws NO_MAP_URL when the summary key is absent.
 */
package Evterex;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.StartTag;
import net.htmlparser.jericho.TextExtractor;

import uty.Connettore;
import uty.ElementAttr;
import uty.ElementUty;
import uty.FormEntity;
import uty.TsException;

public class Documenti {

    /**
     * Each returned map has the keys descrizione, elementi and href; the list is empty when the
     * summary block holds no link at all.
     */
    public static List<TreeMap<String, String>> conta() throws Throwable {
        List<TreeMap<String, String>> ritorno = new ArrayList<TreeMap<String, String>>();
        RigaComando rc = RigaComando.getInstance();
        Connettore co = RigaComando.getCo();
        rc.settalabel("Recupero numero documenti");

        if (!EvterexUrl.mapurldocumenti.containsKey(EvterexUrl.patterndocriepilogo)) {
            TsException err = new TsException(TsException.eErrori.NO_MAP_URL);
            err.setMessage(err.getMessage(), EvterexUrl.patterndocriepilogo);
            throw err;
        }

        co.generaget(EvterexUrl.mapurldocumenti.get(EvterexUrl.patterndocriepilogo));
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

        // Hidden inputs of the summary form are posted back unchanged; an input lacking value or
        // name is left out.
        for (Element e : ElementUty.getallelements(ea.getelement(), "input", "type", "hidden")) {
            ea.setelement(e,"");
            if (((value = ea.getattributo("value")) != null) && ((name = ea.getattributo("name")) != null)) {
                fe.addnvps(name, value);
            }
        }

        // The reply to this post is a frameset, and the counts live in the frame named by
        // EvterexUrl.patternframeriepilogo, loaded below through its src.
        co.generapost(ElementUty.normalizzarichiesta(co, action), fe.generaentity());
        Element e = ElementUty.getelement(co.s, "frame", "name", EvterexUrl.patternframeriepilogo);
        if( e == null){
            TsException err = new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
            err.setMessage(err.getMessage()+" ("+
                    EvterexUrl.patternframeriepilogo+")");
            throw err;
        }

        ea.setelement(e, EvterexUrl.patternframeriepilogo);
        action = null;

        if ((action = ea.getattributo("src")) == null) {
            TsException err = new TsException(TsException.eErrori.ATTRIBUTE_NOT_FOUND);
            err.setMessage(err.getMessage(), " (Frame: count_download Attributo : src)");
            throw err;
        }

        co.generaget(ElementUty.normalizzarichiesta(co, action));
        ea = new ElementAttr(co.s, EvterexUrl.patterndivriepilogo);

        // The link search only decides whether the result is empty; the entries themselves come
        // from the elements carrying the class EvterexUrl.patternclassriepilogo.
        List<Element> elementi = ElementUty.getallelements(ea.getelement(), "a", "href", null);

        if (elementi.isEmpty()) {
            return ritorno;
        }

        elementi = ea.getelement().getAllElementsByClass(EvterexUrl.patternclassriepilogo);

        String descrizione = null;
        String nelementi = null;
        String href = null;

        Element desc = null;

        for (Element conta : elementi) {
            // A block without a <b> element is skipped; its bold text becomes the category
            // description.
            if ((desc = conta.getFirstElement("b")) != null) {
                descrizione = desc.getTextExtractor().toString();

                // testo del blocco senza link e descrizione: resta solo il conteggio
                TextExtractor te = new TextExtractor(conta) {

                    // Leaving out the a and b elements keeps only the text around them, from which
                    // every non-digit is stripped below: for example "<b>Visure</b> <a>apri</a>
                    // (12 documenti)" yields " (12 documenti)" and then "12".
                    @Override
                    public boolean excludeElement(StartTag startTag) {
                        String name = startTag.getElement().getName();
                        if (name.equalsIgnoreCase("a") || name.equalsIgnoreCase("b")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                };

                // The block's first link with an href gives the category URL, resolved through
                // normalizzarichiesta before it is stored.
                ea.setelement(ElementUty.getelement(conta, "a", "href", null), "");
                href = ea.getattributo("href");
                nelementi = te.toString().replaceAll("\\D+", "");
                TreeMap<String, String> riferimenti = new TreeMap<String, String>();
                riferimenti.put("descrizione", descrizione);
                riferimenti.put("elementi", nelementi);
                riferimenti.put("href", ElementUty.normalizzarichiesta(co, href));
                ritorno.add(riferimenti);
            }
        }
        return ritorno;
    }

    /**
     * Fills EvterexUrl.mapurldocumenti from the download submenu. Throws if none of the known
     * entries is found.
     */
    public static void recuperaurlsdocumenti() throws Throwable {
        RigaComando rc = RigaComando.getInstance();
        Connettore co = RigaComando.getCo();
        rc.settalabel("Recupero Urls");
        rc.videolog("Recupero Urls documenti...");
        // Reads co.s as left by the previous request, so this expects the menu page loaded at the
        // end of Accesso.autentica.
        ElementAttr ea = new ElementAttr(co.s, EvterexUrl.iddivdocumenti);
        Element e = null;
        if ((e = ElementUty.getelement(ea.getelement(), "a", "title", EvterexUrl.patternadocumenti)) == null) {
            TsException err = new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
            err.setMessage(err.getMessage() + " (" + "Voce Menù documenti non rilevata" + ")");
            throw err;

        }
        ea.setelement(e, EvterexUrl.patternadocumenti);
        String nomeelemento = "";

        // The menu anchor's name attribute plus EvterexUrl.patternulsfx gives the id of the list
        // that holds the submenu links.
        if ((nomeelemento = e.getAttributeValue("name")) == null) {
            TsException err = new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
            err.setMessage(err.getMessage() + " (" + "Voce Menù documenti non rilevata" + ")");
            throw err;
        }

        ea = new ElementAttr(co.s, nomeelemento + EvterexUrl.patternulsfx);
        List<Element> as = ElementUty.getallelements(ea.getelement(), "a", "href", null);

        if (as.isEmpty()) {
            TsException err = new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
            err.setMessage(err.getMessage() + " (" + "Voci di sottomenù documenti non rilevate" + ")");
            throw err;
        }

        String content = null;
        String chiave = null;

        for (Element a : as) {
            // Link text is lowercased and trimmed, then matched by suffix against the keyword
            // patterns in this order; the first match sets the key and a link matching none is
            // skipped.
            content = a.getTextExtractor().toString().toLowerCase().trim();

            if (content.endsWith(EvterexUrl.patterndocriepilogo)) {
                chiave = EvterexUrl.patterndocriepilogo;
            } else if (content.endsWith(EvterexUrl.patterndocviblat)) {
                chiave = EvterexUrl.patterndocviblat;
            } else if (content.endsWith(EvterexUrl.patterndoccert)) {
                chiave = EvterexUrl.patterndoccert;
            } else if (content.endsWith(EvterexUrl.patterndocribuild)) {
                chiave = EvterexUrl.patterndocribuild;
            } else if (content.endsWith(EvterexUrl.patterndocrimap)) {
                chiave = EvterexUrl.patterndocrimap;
            } else if (content.endsWith(EvterexUrl.patterndocaltri)) {
                chiave = EvterexUrl.patterndocaltri;
            } else if (content.endsWith(EvterexUrl.patterndocregeu)) {
                chiave = EvterexUrl.patterndocregeu;
            } else {
                continue;
            }

            ea.setelement(a, chiave);
            // put replaces any URL already stored under the same key, so when two links end with
            // one keyword the later link wins.
            EvterexUrl.mapurldocumenti.put(chiave, ElementUty.normalizzarichiesta(co, ea.getattributo("href")));

        }

        // The map is only checked after the loop, so this fails only when no link matched any
        // keyword and the map had no entries before.
        if (EvterexUrl.mapurldocumenti.isEmpty()) {
            TsException err = new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
            err.setMessage(err.getMessage() + " (" + "Riferimenti alle voci di menù non rilevate" + ")");
            throw err;
        }
        rc.settalabel("");
    }

}

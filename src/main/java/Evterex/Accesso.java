/*
 * Logs in to the site with the user and password held by RigaComando, checks the frameset page
 * that follows and stores the menu, content and logout URLs in static EvterexUrl fields; logout
 * later requests that logout URL and switches the connection off. Both methods use the one
 * Connettore held by RigaComando, whose parsed page co.s is replaced by every request, so each
 * lookup reads the reply to the latest call. autentica must run before logout and before any step
 * that reads EvterexUrl.urlmenu, urlcontent or logoutpage.
 */
package Evterex;

import java.util.List;

import net.htmlparser.jericho.Element;

import uty.Connettore;
import uty.ElementAttr;
import uty.ElementUty;
import uty.FormEntity;
import uty.TsException;

/**
 * Session handling for the Evterex site: login, discovery of the menu/content/logout URLs, and
 * logout.
 */
public class Accesso {

    /**
     * Relies on EvterexUrl.logoutpage set by autentica; spegni comes last, after the logout
     * request has been sent.
     */
    public static void logout() throws Throwable {
        RigaComando rc = RigaComando.getInstance();
        Connettore co = RigaComando.getCo();
        rc.settalabel("Logout");
        rc.videolog("Disconnessione in corso");
        co.generaget(EvterexUrl.logoutpage);
        co.spegni();
    }

    /**
     * Fills the EvterexUrl fields (urlmenu, urlcontent, logoutpage) that the later steps depend
     * on. Throws TsException when the login fails or the page layout is not the one expected.
     */
    public static void autentica() throws Throwable {
        RigaComando rc = RigaComando.getInstance();
        Connettore co = RigaComando.getCo();
        rc.settalabel("Autenticazione");
        rc.videolog("Autenticazione in corso...");
        // Loads the start page so that co.s holds the login form, found by the id in
        // EvterexUrl.formauth.
        co.generaget(EvterexUrl.base);
        // rientro marks the retry, so the loop posts at most twice: once normally and once more
        // when the first reply shows a session already open.
        boolean rientro = false;
        ElementAttr ea = new ElementAttr(co.s, EvterexUrl.formauth);
        while (true) {
            List<Element> hiddens = ElementUty.getallelements(ea.getelement(), "input", "type", "hidden");
            FormEntity fe = new FormEntity();
            for (Element hidden : hiddens) {
                // ea is repointed to each hidden input, so after this loop it no longer wraps the
                // form, which is why the failure branch rebuilds it from the page.
                ea.setelement(hidden);
                if (ea.getattributo("name") != null && ea.getattributo("value") != null) {
                    fe.addnvps(ea.getattributo("name"), ea.getattributo("value"));
                }
            }
            fe.addnvps("user", RigaComando.getUser());
            fe.addnvps("pass", RigaComando.getPasswd());
            co.generapost(EvterexUrl.auth, fe.generaentity());
            if (co.trovacookie("mnseConnectionId")) {
                break;
            } else {
                if (rientro) {
                    throw new TsException(TsException.eErrori.AUTH_FAIL);
                }
                // After a first failure, a login form carrying a connId input is taken as an open
                // session, and the next pass posts that form's hidden fields, connId included,
                // with the credentials; without connId the failure is final.
                ea = new ElementAttr(co.s, EvterexUrl.formauth);
                if (!ElementUty.containelement(ea.getelement(), "input", "name", "connId")) {
                    throw new TsException(TsException.eErrori.AUTH_FAIL);
                }
                rc.videolog("Rilevata sessione attiva. Disconnetto precedente sessione.");
                rientro = true;
            }
        }
        rc.videolog("Autenticazione Completata.");
        rc.settalabel("Controllo menu");
        rc.videolog("Controllo frame");
        List<Element> html = co.s.getAllElements("html");
        // If the page after login holds the secret-question form, an empty form is posted to the
        // auth URL to skip it, and the page is read again.
        if (!html.isEmpty() && ElementUty.containelement(html.get(0), "form", "id", EvterexUrl.formdomandasegreta)) {
            rc.videolog("Rilevata richiesta domanda segreta. Ignoro !!!");
            co.generapost(EvterexUrl.auth, new FormEntity().generaentity());
            html = co.s.getAllElements("html");

        }
        if (html.isEmpty()) {
            TsException e = new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
            e.setMessage(e.getMessage() + " (Tag HTML pagina principale)");
            throw e;
        }
        String[] controlli = new String[]{EvterexUrl.framemenu, EvterexUrl.framecontent};
        for (String controllo : controlli) {
            if (!ElementUty.containelement(html.get(0), "frame", "name", controllo)) {
                TsException e = new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
                e.setMessage(e.getMessage() + " (" + controllo + ")");
                throw e;
            }
            rc.videolog("Elemento: " + controllo + " rilevato");
        }
        rc.videolog("Recupero attributo src frame menu per recupero logout");
        Element menu = ElementUty.getelement(html.get(0), "frame", "name", EvterexUrl.framemenu);
        ea.setelement(menu);
        String src = ea.getattributo("src");
        if (src == null) {
            TsException e = new TsException(TsException.eErrori.ATTRIBUTE_NOT_FOUND);
            e.setMessage(e.getMessage() + " (Elemento: " + EvterexUrl.framemenu + " - Attributo: src)");
            throw e;
        }
        // normalizzarichiesta turns the frame's src into the URL stored for later steps;
        // urlcontent below is built the same way.
        EvterexUrl.urlmenu = ElementUty.normalizzarichiesta(co, src);

        rc.videolog("Recupero attributo src frame content per contenuto");
        menu = ElementUty.getelement(html.get(0), "frame", "name", EvterexUrl.framecontent);
        ea.setelement(menu);
        src = ea.getattributo("src");
        if (src == null) {
            TsException e = new TsException(TsException.eErrori.ATTRIBUTE_NOT_FOUND);
            e.setMessage(e.getMessage() + " (Elemento: " + EvterexUrl.framecontent + " - Attributo: src)");
            throw e;
        }
        EvterexUrl.urlcontent = ElementUty.normalizzarichiesta(co, src);
        // The exit form is in the menu frame, so that page is loaded; co.s stays on it afterwards,
        // which is the page Documenti.recuperaurlsdocumenti searches.
        co.generaget(EvterexUrl.urlmenu);
        ea = new ElementAttr(co.s, EvterexUrl.formesci);
        String action = ea.getattributo("action");
        if (action == null) {
            TsException e = new TsException(TsException.eErrori.ATTRIBUTE_NOT_FOUND);
            e.setMessage(e.getMessage() + " (Elemento: " + EvterexUrl.formesci + " - Attributo: action)");
            throw e;
        }
        EvterexUrl.logoutpage = ElementUty.normalizzarichiesta(co, action);
        rc.settalabel("");
        rc.videolog("Controllo frame completato");

    }

}

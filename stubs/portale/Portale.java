/*
 * Stand-in for the Evterex portal, for runs and tests on machines that cannot reach the real one.
 * It serves only the pages the programs read, as ASCII HTML computed from its data file (format at
 * the top of dati.txt) and from each request; it keeps the open sessions in memory.
 * Start: java stubs/portale/Portale.java PORT DATAFILE
 * and point the programs at it with -Devterex.url=http://127.0.0.1:PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

public class Portale {

    static final Charset LATIN = StandardCharsets.ISO_8859_1;
    static final String[] MESI = {"Gennaio", "Febbraio", "Marzo", "Aprile", "Maggio", "Giugno", "Luglio",
            "Agosto", "Settembre", "Ottobre", "Novembre", "Dicembre"};
    static final int RIGHEPAGINA = 5;
    static final int DOCPAGINA = 10;

    static List<String[]> dati = new ArrayList<>();
    // open sessions: cookie value -> user; domande: sessions still owed the secret question
    static Map<String, String> sessioni = new HashMap<>();
    static Set<String> domande = new HashSet<>();

    public static void main(String[] args) throws Exception {
        for (String riga : Files.readAllLines(Path.of(args[1]), LATIN))
            if (!riga.isBlank() && !riga.startsWith("#"))
                dati.add(riga.split("\\|", -1));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", Portale::gestisci);
        server.start();
        System.out.println("Portale in ascolto sulla porta " + args[0]);
    }

    static void gestisci(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = parametri(ex);
            // a request sent through a proxy carries the whole address: only its path routes it
            String path = ex.getRequestURI().getPath();
            String id = cookie(ex);
            String utente = id == null ? null : sessioni.get(id);
            if (path == null || path.isEmpty())
                path = "/";
            if (path.equals("/dama/login")) {
                login(ex, p, id);
                return;
            }
            if (utente == null || path.equals("/")) {
                rispondi(ex, 200, paginalogin(null));
                return;
            }
            String pagina;
            switch (path) {
                case "/dama/logout":
                    sessioni.remove(id);
                    domande.remove(id);
                    pagina = paginalogin(null);
                    break;
                case "/home":
                    pagina = domande.contains(id)
                            ? html("<form id=\"domandaRispostaSegreta\" method=\"post\" action=\"/dama/login\">Domanda segreta: <input type=\"text\" name=\"risposta\"></form>")
                            : frameset("menu", "/menu", "content", "/dati");
                    break;
                case "/menu":
                    pagina = menu(utente);
                    break;
                case "/dati":
                    pagina = html("<ul id=\"terzomenulist\"><li><a href=\"/saldo\">Saldo</a></li><li><a href=\"/ec\">Estratto conto</a></li>"
                            + "<li><a href=\"/fatture\">Archivio fatture</a></li></ul>");
                    break;
                case "/saldo":
                    pagina = saldo(utente, p);
                    break;
                case "/documenti":
                    pagina = html("<form id=\"riform\" method=\"post\" action=\"/documenti/frame\">" + nascosto("gruppo", p.getOrDefault("gruppo", "")) + "</form>");
                    break;
                case "/documenti/frame":
                    pagina = p.getOrDefault("gruppo", "").isEmpty()
                            ? frameset("count_download", "/documenti/contatori")
                            : frameset("risultato_lista_down", "/documenti/lista?gruppo=" + enc(p.get("gruppo")));
                    break;
                case "/documenti/contatori":
                    pagina = contatori(utente);
                    break;
                case "/documenti/lista":
                    pagina = listadocumenti(documenti(utente, p.get("gruppo")), p);
                    break;
                case "/documenti/scarica":
                    scarica(ex, documenti(utente, p.get("gruppo")), p);
                    return;
                case "/ec":
                    pagina = frameset("sinistra", "/ec/menu");
                    break;
                case "/ec/menu":
                    StringBuilder b = new StringBuilder();
                    for (String[] f : new String[][]{{"goplafondBis", "annuale"}, {"goplafond", "mensile"}, {"goversamenti", "versamenti"},
                            {"goconsumi", "consumi"}, {"goconsumiidp", "consumiidp"}})
                        b.append("<form name=\"" + f[0] + "\" method=\"post\" action=\"/ec/elenco\">" + nascosto("vista", f[1]) + "</form>");
                    pagina = html(b.toString());
                    break;
                case "/ec/elenco":
                    pagina = estrattoconto(utente, p);
                    break;
                case "/ec/selettore":
                    pagina = selettore(utente, p);
                    break;
                default:
                    rispondi(ex, 404, html("Pagina non trovata"));
                    return;
            }
            rispondi(ex, 200, pagina);
        } catch (RuntimeException e) {
            e.printStackTrace();
            rispondi(ex, 500, html("Errore: " + esc(e.toString())));
        }
    }

    /**
     * Wrong credentials: the login page again; a user with an open session: the login page with
     * connId, whose post closes it; success: the session cookie and a redirect to the home page.
     */
    static void login(HttpExchange ex, Map<String, String> p, String id) throws IOException {
        String nome = p.getOrDefault("user", "");
        if (nome.isEmpty()) {
            // the empty post that passes the secret question
            if (id != null && domande.remove(id))
                ridirigi(ex, "/home");
            else
                rispondi(ex, 200, paginalogin(null));
            return;
        }
        String[] utente = righe("U", nome).stream().findFirst().orElse(null);
        if (utente == null || !utente[2].equals(p.get("pass"))) {
            rispondi(ex, 200, paginalogin(null));
            return;
        }
        for (Map.Entry<String, String> s : sessioni.entrySet()) {
            if (s.getValue().equals(nome)) {
                if (!s.getKey().equals(p.get("connId"))) {
                    rispondi(ex, 200, paginalogin(s.getKey()));
                    return;
                }
                domande.remove(s.getKey());
                sessioni.remove(s.getKey());
                break;
            }
        }
        String nuovo = UUID.randomUUID().toString().replace("-", "");
        sessioni.put(nuovo, nome);
        if (utente[3].contains("DOMANDA"))
            domande.add(nuovo);
        ex.getResponseHeaders().add("Set-Cookie", "mnseConnectionId=" + nuovo + "; Path=/");
        ridirigi(ex, p.getOrDefault("destinazione", "/home"));
    }

    static String paginalogin(String connId) {
        return html("<form id=\"form1\" name=\"form1\" method=\"post\" action=\"/dama/login\">" + nascosto("destinazione", "/home")
                + (connId == null ? "" : "Sessione gia' attiva: accedi per chiuderla." + nascosto("connId", connId))
                + "Utente <input type=\"text\" name=\"user\"> Password <input type=\"password\" name=\"pass\"></form>");
    }

    static String menu(String utente) {
        StringBuilder b = new StringBuilder("<form id=\"esci\" name=\"esci\" method=\"get\" action=\"/dama/logout\"></form><div id=\"MenuC\">"
                + "<a title=\"Gestisci i tuoi dati personali\" href=\"#\" onclick=\"apri('dati','/dati')\">Dati personali</a>");
        if (righe("U", utente).get(0)[3].contains("CONTRATTO"))
            b.append("<a href=\"#\" onclick=\"apri('contratto')\">Il mio contratto</a><a href=\"/dati\" onclick=\"apri('conto')\">Il mio conto</a>");
        b.append("<a title=\"Scarica i documenti richiesti\" name=\"scarica\" href=\"#\">Documenti</a>"
                + "<ul id=\"scaricaChild\"><li><a href=\"/documenti\">Riepilogo</a></li>");
        for (String g : gruppi(utente))
            b.append("<li><a href=\"/documenti?gruppo=" + enc(g) + "\">" + esc(g.replace(", ", ",")) + "</a></li>");
        return html(b + "</ul></div>");
    }

    static String saldo(String utente, Map<String, String> p) {
        if (!"saldo".equals(p.get("vista")))
            return html("<form name=\"form1\" method=\"post\" action=\"/saldo\">" + nascosto("vista", "saldo") + "</form>");
        for (String[] s : righe("S", utente)) {
            if (s[2].equals("RECORD"))
                return html("<div id=\"record\"><div id=\"testo\"><label id=\"testata\">Saldo tariffa</label> <label id=\"dettaglio\">" + s[3]
                        + "</label><br><label id=\"testata\">Saldo diritti</label> <label id=\"dettaglio\">" + s[4] + "</label></div></div>");
            return html("<div id=\"saldoIDP\"><p style=\"font-weight:bold\">" + s[3] + "</p></div>" + (s.length < 6 ? ""
                    : "<div id=\"saldoBOEL\"><table style=\"width:100%\"><tr><td>Diritti <font>" + s[5] + "</font></td><td>Tariffa <font>"
                    + s[4] + "</font></td></tr></table></div>"));
        }
        return html("Saldo non disponibile");
    }

    static Set<String> gruppi(String utente) {
        Set<String> g = new LinkedHashSet<>();
        for (String[] d : righe("D", utente))
            g.add(d[2]);
        return g;
    }

    static List<String[]> documenti(String utente, String gruppo) {
        List<String[]> l = new ArrayList<>();
        for (String[] d : righe("D", utente))
            if (d[2].equals(gruppo))
                l.add(d);
        return l;
    }

    static String contatori(String utente) {
        StringBuilder b = new StringBuilder("<div id=\"risultato\">");
        for (String g : gruppi(utente))
            b.append("<div class=\"count\"><b>" + esc(g) + "</b> <a href=\"/documenti?gruppo=" + enc(g) + "\">Visualizza</a> ( "
                    + documenti(utente, g).size() + " documenti)</div>");
        return html(b + "</div>");
    }

    /**
     * DOCPAGINA documents from the offset prima; the pager holds a link a page and one more.
     */
    static String listadocumenti(List<String[]> docs, Map<String, String> p) {
        int prima = Integer.parseInt(p.getOrDefault("prima", "0"));
        int pagine = (docs.size() + DOCPAGINA - 1) / DOCPAGINA;
        StringBuilder b = new StringBuilder();
        if (pagine > 1) {
            b.append("<div id=\"paginazione\">");
            for (int k = 0; k < pagine; k++)
                b.append("<a href=\"#\" onclick=\"pagina(" + k * DOCPAGINA + ")\">" + (k + 1) + "</a> ");
            b.append("<a href=\"#\" onclick=\"pagina(" + (prima + DOCPAGINA) + ")\">Successiva</a></div>");
        }
        String gruppo = nascosto("gruppo", p.get("gruppo"));
        b.append("<form name=\"formDownload\" method=\"post\" action=\"/documenti/scarica\">" + nascosto("file", "") + nascosto("stringaInquiry", "")
                + gruppo + "</form><form name=\"form1\" method=\"post\" action=\"/documenti/lista\">" + nascosto("prima", String.valueOf(prima))
                + gruppo + "</form><div id=\"content\">");
        for (int i = prima; i < Math.min(prima + DOCPAGINA, docs.size()); i++) {
            String[] d = docs.get(i);
            b.append("<div id=\"record_dettaglio\"><div class=\"bkgcheckbox\">" + esc(d[3]) + "</div><div id=\"bloccoSxDett\">Documento: <b>"
                    + esc(d[4]) + "</b><br>Provincia/REA: <b>" + esc(d[5]) + "</b><br>Stato: <b>" + esc(d[6])
                    + "</b></div><div id=\"bloccoCTDett\"></div><div id=\"bloccoDxDett\">Identificativo: <b>" + esc(d[7]) + "</b><br>Richiesto il: <b>"
                    + esc(d[8]) + "</b><br>Residuo: <b>" + esc(d[9]) + "</b></div>" + nascosto("inquiry" + i, String.valueOf(i))
                    + "<input type=\"checkbox\" id=\"chkFile" + i + "\" value=\"" + esc(d[10]) + "\"></div>");
        }
        return html(b + "</div>");
    }

    /**
     * stringaInquiry "-n-," names the document, file its file name: the answer is its content.
     */
    static void scarica(HttpExchange ex, List<String[]> docs, Map<String, String> p) throws IOException {
        int n = Integer.parseInt(p.getOrDefault("stringaInquiry", "").replaceAll("\\D+", ""));
        if (n >= docs.size() || docs.get(n)[10].isEmpty() || !docs.get(n)[10].equals(p.get("file"))) {
            rispondi(ex, 404, html("Documento non trovato"));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + docs.get(n)[10] + "\"");
        invia(ex, 200, docs.get(n)[11].getBytes(LATIN));
    }

    /**
     * The account statement forms all post here; vista names the view, anno and mese the period.
     */
    static String estrattoconto(String utente, Map<String, String> p) {
        String anno = p.getOrDefault("anno", "");
        String mese = p.get("mese");
        switch (p.getOrDefault("vista", "")) {
            case "annuale":
                StringBuilder b = new StringBuilder();
                long[] totale = new long[2];
                for (int m = 1; m <= 12; m++) {
                    long[] mov = importi(utente, anno, String.format("%02d", m));
                    if (mov != null) {
                        b.append(riga("rigaRisultatoEA" + m, MESI[m - 1], "rigaCifreEA", mov[0], mov[1]));
                        totale[0] += mov[0];
                        totale[1] += mov[1];
                    }
                }
                return html(b.length() == 0 ? "Nessun movimento" : "<table>" + b + riga("etichetteTotali", "Totale " + anno, "titoloColonneEA", totale[0], totale[1]) + "</table>");
            case "mensile":
                long[] mov = importi(utente, anno, mese);
                if (mov == null)
                    return html("Nessun movimento");
                // a row of payments for each description
                Map<String, Long> tipi = new TreeMap<>();
                for (String[] v : movimenti("V", utente, anno, mese, null))
                    tipi.merge(v[3], cent(v[4]), Long::sum);
                StringBuilder versamenti = new StringBuilder();
                for (Map.Entry<String, Long> t : tipi.entrySet())
                    versamenti.append(riga("rigaRisultatoEA", "<a href=\"javascript:apriWindow('versamenti','/ec/elenco')\">" + esc(t.getKey()) + "</a>",
                            "rigaCifreEA", t.getValue(), 0));
                return html("<table>" + versamenti
                        + (mov[1] == 0 ? "" : riga("rigaRisultatoEA", "<a href=\"javascript:apriWindow('consumiacc','/ec/elenco')\">Consumi</a>", "rigaCifreEA", 0, mov[1]))
                        + riga("titoloColonneEC", "Totale " + MESI[Integer.parseInt(mese) - 1], "titolosubColonneEM", mov[0], mov[1]) + "</table>");
            case "versamenti":
                return elenco(movimenti("V", utente, anno, mese, null), p);
            case "consumi":
                return elenco(movimenti("C", utente, anno, mese, p.get("userid")), p);
            case "consumiidp":
                return frameset("selettoreUserid", "/ec/selettore?anno=" + enc(anno) + "&amp;mese=" + enc(mese));
            default:
                return html("Vista non valida");
        }
    }

    /**
     * Payments and consumptions (ICONTO aside) of the month, as positive cents; null when it has
     * none.
     */
    static long[] importi(String utente, String anno, String mese) {
        List<String[]> versamenti = movimenti("V", utente, anno, mese, null);
        List<String[]> consumi = movimenti("C", utente, anno, mese, null);
        if (versamenti.isEmpty() && consumi.isEmpty())
            return null;
        long[] t = new long[2];
        for (String[] v : versamenti)
            t[0] += cent(v[4]);
        for (String[] c : consumi)
            t[1] -= cent(c[10]);
        return t;
    }

    static String riga(String idtesto, String testo, String idcifre, long primo, long secondo) {
        return "<tr><td><div id=\"" + idtesto + "\">" + testo + "</div></td><td><div id=\"" + idcifre + "1\">" + euro(primo)
                + "</div></td><td><div id=\"" + idcifre + "2\">" + euro(secondo) + "</div></td></tr>";
    }

    /**
     * Movements of a user in the period; a consumption's userid picks the ICONTO ones ("tutti":
     * all of them), none the others.
     */
    static List<String[]> movimenti(String tipo, String utente, String anno, String mese, String userid) {
        List<String[]> l = new ArrayList<>();
        for (String[] r : righe(tipo, utente))
            if (r[2].endsWith("/" + anno) && r[2].substring(3, 5).equals(mese) && (tipo.equals("V")
                    || (userid == null ? r[3].isEmpty() : !r[3].isEmpty() && (userid.equals("tutti") || r[3].equalsIgnoreCase(userid)))))
                l.add(r);
        return l;
    }

    /**
     * One page of payments (description, date, day) or consumptions (day, six texts), each with
     * its two amounts; a forward link while more follow.
     */
    static String elenco(List<String[]> righe, Map<String, String> p) {
        int pagina = Integer.parseInt(p.getOrDefault("pagina", "1"));
        StringBuilder b = new StringBuilder("<table>");
        for (int i = (pagina - 1) * RIGHEPAGINA; i < Math.min(pagina * RIGHEPAGINA, righe.size()); i++) {
            String[] r = righe.get(i);
            String giorno = r[2].substring(0, 2);
            List<String> testi = new ArrayList<>(r[0].equals("V") ? List.of(r[3], r[2], giorno) : List.of(giorno));
            if (r[0].equals("C"))
                testi.addAll(Arrays.asList(r).subList(4, 10));
            b.append("<tr>");
            for (String t : testi)
                b.append("<td><div id=\"rigaRisultato\">" + esc(t) + "</div></td>");
            b.append("<td><div id=\"rigaCifre\">" + r[r.length - 2] + "</div></td><td><div id=\"rigaCifre\">" + r[r.length - 1] + "</div></td></tr>");
        }
        if (righe.size() > pagina * RIGHEPAGINA) {
            StringBuilder q = new StringBuilder();
            p.put("pagina", String.valueOf(pagina + 1));
            for (Map.Entry<String, String> e : p.entrySet())
                q.append((q.length() == 0 ? "" : "&amp;") + enc(e.getKey()) + "=" + enc(e.getValue()));
            b.append("<tr><td><a href=\"/ec/elenco?" + q + "\"><img src=\"images/forward.gif\"></a></td></tr>");
        }
        return html(b + "</table>");
    }

    /**
     * The choice of the ICONTO user: "tutti" and every user id with ICONTO consumptions in the
     * period.
     */
    static String selettore(String utente, Map<String, String> p) {
        Set<String> userid = new TreeSet<>();
        for (String[] c : movimenti("C", utente, p.get("anno"), p.get("mese"), "tutti"))
            userid.add(c[3]);
        StringBuilder b = new StringBuilder("<form name=\"listaUserid\" method=\"get\" action=\"/ec/elenco\">" + nascosto("vista", "consumi")
                + nascosto("anno", p.get("anno")) + nascosto("mese", p.get("mese")) + "<select id=\"utente\" name=\"userid\"><option value=\"tutti\">Tutti</option>");
        for (String u : userid)
            b.append("<option value=\"" + esc(u) + "\">" + esc(u) + "</option>");
        return html(b + "</select></form>");
    }

    static List<String[]> righe(String tipo, String utente) {
        List<String[]> l = new ArrayList<>();
        for (String[] r : dati)
            if (r[0].equals(tipo) && r[1].equals(utente))
                l.add(r);
        return l;
    }

    static long cent(String importo) {
        return Long.parseLong(importo.replace(".", "").replace(",", ""));
    }

    static String euro(long cent) {
        return String.format(Locale.ITALY, "%,.2f", cent / 100.0);
    }

    static String nascosto(String nome, String valore) {
        return "<input type=\"hidden\" name=\"" + nome + "\" value=\"" + esc(valore) + "\">";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String html(String corpo) {
        return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\"><title>Evterex</title></head><body>"
                + corpo + "</body></html>";
    }

    static String frameset(String... nomisrc) {
        StringBuilder b = new StringBuilder("<html><head><title>Evterex</title></head><frameset>");
        for (int i = 0; i < nomisrc.length; i += 2)
            b.append("<frame name=\"" + nomisrc[i] + "\" src=\"" + nomisrc[i + 1] + "\">");
        return b + "</frameset></html>";
    }

    /**
     * The query's and the url-encoded body's fields, in their order.
     */
    static Map<String, String> parametri(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        String corpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String testo : new String[]{ex.getRequestURI().getRawQuery(), corpo}) {
            if (testo == null || testo.isEmpty())
                continue;
            for (String coppia : testo.split("&")) {
                int uguale = coppia.indexOf('=');
                if (uguale > 0)
                    p.put(URLDecoder.decode(coppia.substring(0, uguale), StandardCharsets.UTF_8),
                            URLDecoder.decode(coppia.substring(uguale + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    static String cookie(HttpExchange ex) {
        for (String intestazione : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : intestazione.split(";"))
                if (c.trim().startsWith("mnseConnectionId="))
                    return c.trim().substring("mnseConnectionId=".length());
        return null;
    }

    static void ridirigi(HttpExchange ex, String dove) throws IOException {
        ex.getResponseHeaders().set("Location", dove);
        invia(ex, 302, new byte[0]);
    }

    static void rispondi(HttpExchange ex, int codice, String pagina) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=ISO-8859-1");
        invia(ex, codice, pagina.getBytes(LATIN));
    }

    static void invia(HttpExchange ex, int codice, byte[] corpo) throws IOException {
        ex.sendResponseHeaders(codice, corpo.length == 0 ? -1 : corpo.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(corpo);
        }
    }
}

/*
 * Holds, as static fields, the site address, the form, frame, div and list ids, and the lowercase
 * text patterns used to find elements on the site's pages. It also holds non-final strings and
 * TreeMaps that act as shared state filled while navigating. For example,
 * GetSaldo.recuperaurlsdatipersonali puts the menu urls into mapurldatipersonali and recuperasaldo
 * later reads the saldo entry, so the filling call must come first. Nothing in this class resets
 * that state between calls.
 */
package Evterex;

import java.util.TreeMap;

/**
 * Classe di conservazione urls, caricati navigando sul sito
 */
public class EvterexUrl {
    
        // Login e Main: the system property evterex.url points the programs at another address
        public static final String base=System.getProperty("evterex.url", "https://evterex.infocamere.it");
        /**
         * Built from base once, when the class is initialised, so evterex.url must be set before
         * EvterexUrl is first touched; later changes to the property have no effect on this value.
         */
        public static final String auth = base + "/dama/login";
        public static final String formauth = "form1";
        public static final String formdomandasegreta = "domandaRispostaSegreta";
        public static final String framecontent = "content";
        public static final String framemenu = "menu";
        public static final String formesci="esci";

        // Urls 
        public static String urlmenu="";
        /**
         * Non-final and empty at start, so these urls can be set while navigating; the empty
         * string, not null, is their unset value.
         */
        public static String urlcontent="";
        public static String logoutpage="";
        
        // Urls Dati Personali
        public static final String iddivdatipersonali="MenuC";
        /**
         * Matched against the title attribute of anchors inside the MenuC div; the Area Utente
         * pattern below is tried only when this one finds nothing.
         */
        public static final String patterndatipersonali="Gestisci i tuoi dati personali";
        public static final String patternareautente="Area Utente";
        public static String urldatipersonali="";
        /**
         * Empty means not found: recuperaurlsdatipersonali tests isEmpty() to choose between this
         * link and the onclick of the personal-data link, and since the field is static a value
         * set by an earlier call stays in place.
         */
        public static String urlilmioconto="";
        /**
         * Id of the list on the personal-data page whose anchors give the saldo, estratto conto
         * and archivio fatture urls.
         */
        public static final String idulmenudatipersonali="terzomenulist";
        
        // Urls Saldo
        public static final String textasaldo = "saldo";
        /**
         * Name of the balance form, whose hidden inputs are reposted to its action.
         */
        public static final String attnameformsaldo = "form1";
        /**
         * Id of the div tried first on the balance result page; the two saldo ids below are the
         * fallback layout.
         */
        public static final String divcontentsaldo = "record";
        public static final String icontodividp = "saldoIDP";
        public static final String icontodivboel = "saldoBOEL";
        public static final String divdettagliosaldo = "testo";
        /**
         * Label ids inside the testo div; the first header, lowercased, must equal
         * patternsaldotariffa and the second patternsaldodiritti, or reading the balance fails.
         */
        public static final String labelidsaldotestata = "testata";
        public static final String labelidsaldodettaglio = "dettaglio";
        public static final String patternsaldotariffa = "saldo tariffa";
        public static final String patternsaldodiritti = "saldo diritti";
        
        /**
         * Also lowercase, so they match only after the anchor text has been lowercased.
         */
        public static final String textaec = "estratto conto";
        public static final String textaaf = "archivio fatture";
        public static final String textilmiocontratto = "il mio contratto";
        public static final String textilmioconto = "il mio conto";
        /**
         * Filled by recuperaurlsdatipersonali with at most three keys, textasaldo, textaec and
         * textaaf, each mapped to a normalised href; a TreeMap keeps them sorted by key.
         */
        public static TreeMap<String,String> mapurldatipersonali = new TreeMap<String,String>();
        
        // Urls Estratto Conto
        public static final String patternecmenusx = "sinistra";
        public static final String patternecmenudx = "destra";
        public static String urlecmenusx = "";
        public static final String patternecannuale = "goplafondBis";
        public static final String patternecmensile = "goplafond";
        public static final String patternecversamenti = "goversamenti";
        public static final String patternecconsumi = "goconsumi";
        public static final String patternecconsumiidp = "goconsumiidp";
        /**
         * Map of maps shared across the program; it starts empty.
         */
        public static TreeMap<String,TreeMap<String,String>> mapechiddenfield = new TreeMap<String, TreeMap<String,String>>();
        public static TreeMap<String,String> mapecaction = new TreeMap<String, String>();
        // Contatori
        public static final String patternecrigarisultatobase = "rigaRisultato";
        public static final String patternecrigarisultato = "rigaRisultatoEA";
        public static final String patternecrigacifrebase = "rigaCifre";
        public static final String patternecrigacifre = "rigaCifreEA";
        public static final String patternecetichettetotali = "etichetteTotali";
        public static final String patternecvaloritotalibase = "titoloColonne";
        public static final String patternecvaloritotali = "titoloColonneEA";
        public static final String patternecvaloritotalim = "titoloColonneEC";
        public static final String patternecvaloritotalimsub = "titolosubColonneEM";
        public static final String patternecmensilehrefconsumi = "javascript:apriWindow('consumiacc'";
        public static final String patternecmensilehrefversamenti = "javascript:apriWindow('versamenti'";
        public static final String patternecimgpagefw = "images/forward.gif";
        
        // Urls Documenti
        public static final String iddivdocumenti="MenuC";
        public static final String patternadocumenti="Scarica i documenti richiesti";
        /**
         * Starts as null rather than empty, unlike the other non-final strings here, so readers
         * must allow for null.
         */
        public static String patternamemenu=null;
        public static String patternulsfx="Child";
        // riepilogo
        public static final String patterndocriepilogo="riepilogo";
        // visure, blocchi, atti
        public static final String patterndocviblat="visure,blocchi,atti";
        // certificati
        public static final String patterndoccert="certificati";
        // ribuild
        public static final String patterndocribuild="ri.build";
        // rimap
        public static final String patterndocrimap="ri.map";
        // altri doc
        public static final String patterndocaltri="altri documenti";
        // registro eu
        public static final String patterndocregeu="registro europeo";
        public static final String patternidformriepilogo="riform";
        public static final String patternframeriepilogo="count_download";
        public static final String patterndivriepilogo="risultato";
        public static final String patternclassriepilogo="count";
        /**
         * Shared map of document urls, empty at start and sorted by key.
         */
        public static TreeMap<String, String> mapurldocumenti = new TreeMap<String, String>();

        // Documento
        public static final String framedocrisultato="risultato_lista_down";
        public static final String formnamedownload="formDownload";
        public static final String dividdettagliorecord="record_dettaglio";
        public static final String patternnamefile="file";
        public static final String patternnamestringaInquiry="stringaInquiry";
        public static final String patternnameinquiry="inquiry";
        public static final String patternidfile="chkFile";
        public static final String patternclassragsoc="bkgcheckbox";
        public static final String patterniddettsx = "bloccoSxDett";
        public static final String patterniddettct = "bloccoCTDett";
        public static final String patterniddettdx = "bloccoDxDett";
        public static final String patternidriga = "riga";
        
}

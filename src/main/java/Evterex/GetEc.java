/*
 * Downloads account-statement pages from a website through the shared Connettore and turns their
 * table rows into fixed-width text records, each starting with a type letter (A, M, V or C)
 * followed by the year and month. The current page is always `co.s`, so every `generaget` or
 * `generapost` replaces what the next lookup reads. `getecform` must run before any fetch method:
 * it fills `EvterexUrl.mapecaction` and `EvterexUrl.mapechiddenfield` with form actions and hidden
 * fields keyed by form name, and the fetch methods look these up by their pattern constants.
 * `main` reads the requests, logs in, runs `getecform`, dispatches each request by its tipo and
 * writes all records at once.
 */
package Evterex;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.TextExtractor;

import uty.Connettore;
import uty.Datainout;
import uty.ElementAttr;
import uty.ElementUty;
import uty.Environment;
import uty.FormEntity;
import uty.Gerrori;
import uty.TsException;

/**
 * Holds only static methods; an instance is created only in main, to pass its class to Gerrori.
 */
public class GetEc {

	/**
	 * Recupera la form di selezione utente Iconto e prepara i dati da inviare per l'utente corrente
	 * @return Lista contenente la URL generata e i dati da passare alla FORM per accedere ai dati Iconto
	 * @throws Throwable In caso di errore
	 * Se l'utente corrente non compare tra le opzioni della combo, ritorna lista vuota
	 */
	public static List<FormEntity> icontouserform(Connettore co) throws Throwable{
		List<FormEntity> fe = new ArrayList<FormEntity>();
		FormEntity fe1;
		String nome;
		Element selutenteiconto;
		String geturl="";
		ElementAttr ea = new ElementAttr();
		ElementAttr ea1 = new ElementAttr();

		Element frameiconto;
		
		// Searches the page already loaded in `co.s`; without this frame the method returns an
		// empty list and makes no request.
		frameiconto = ElementUty.getelement(co.s, "frame", "name", "selettoreUserid");
		if ( frameiconto != null){
			ElementAttr ef = new ElementAttr(frameiconto);
			String icontosel = ef.getattributo("src");
			// Loading the frame source replaces `co.s`, so the form and select lookups below read
			// the selector page and not the page that held the frame.
			co.generaget(ElementUty.normalizzarichiesta(co, icontosel));
			List<Element> hfields;
			selutenteiconto = ElementUty.getelement(co.s, "form", "name", "listaUserid");
			ef.setelement(selutenteiconto);
			geturl = ElementUty.normalizzarichiesta(co, ef.getattributo("action"));
			if (selutenteiconto != null){
				hfields = new ArrayList<Element>( ElementUty.getallelements(selutenteiconto, "input", "type", "hidden"));
				// The select is looked up by id across the whole page, not only inside the form
				// found above.
				Element select = co.s.getElementById("utente");
				if (select != null){
					List<Element> options = select.getAllElements("option");
					ea.setelement(select);
					nome = ea.getattributo("name");
					for (Element option : options){
						fe1 = new FormEntity();
						ea1.setelement(option);
						String valore = ea1.getattributo("value");
						// Options that are null, empty or "tutti" (in any case) are skipped, so
						// only real user ids are compared.
						if (valore != null && !valore.equalsIgnoreCase("tutti") && !valore.isEmpty()){
							// The comparison ignores case. Each matching option yields one
							// FormEntity holding all hidden inputs plus selectname=optionvalue;
							// callers use only the first.
							if (valore.toUpperCase().equals(Environment.getUser().toUpperCase())){
								for(Element hfield : hfields){
									// `ea` is reused here for the hidden fields, which is possible
									// only because the select name was already read into `nome`.
									ea.setelement(hfield);
									fe1.addnvps(ea.getattributo("name"), ea.getattributo("value"));
								}
								fe1.addnvps(nome, ea1.getattributo("value"));
								fe1.setUrl(geturl); //aggiungo l'url nella formentity
								fe.add(fe1);
							}
						}
					}
				}
			}
		}
		return fe;
	}
	
	
	//Estratto conto Consumi
	public static List<String> getecconsumi(String anno, String mese, boolean iconto) throws Throwable{
		List<String> ritorno = new ArrayList<String>();
		List<FormEntity> feiconto = new ArrayList<FormEntity>();
		List<Element> tables, cifre = null, risultati = null, trs, tds;
		int numero = 0;
		RigaComando rc = RigaComando.getInstance();
		Connettore co = RigaComando.getCo();
		StringBuilder out = null;
		ElementAttr ea;
		TextExtractor te;
		rc.settalabel("Consumi  ("+ anno + "/" + mese +")");
		if ( ! iconto && ! EvterexUrl.mapechiddenfield.containsKey(EvterexUrl.patternecconsumi)){
			TsException err = new TsException(TsException.eErrori.NO_MAP_URL);
			err.setMessage(err.getMessage(), EvterexUrl.patternecconsumi);
			throw err;
		}
		FormEntity fe = null;
		if (iconto) {
			if ( ! EvterexUrl.mapechiddenfield.containsKey(EvterexUrl.patternecconsumiidp)){
				return ritorno;
			}
			fe = new FormEntity(EvterexUrl.mapechiddenfield.get(EvterexUrl.patternecconsumiidp));
			
		} else {
			fe = new FormEntity(EvterexUrl.mapechiddenfield.get(EvterexUrl.patternecconsumi));
		}
		// The year and month are copied into the request exactly as given, along with the fixed
		// values giorno and operazione.
		fe.addnvps("anno", anno);
		fe.addnvps("mese", mese);
		fe.addnvps("giorno", "99");
		fe.addnvps("operazione", "T");
		if (iconto) {
			// After the post, the user selector is read from the response. If the current user is
			// not among its options, no further request is made and the rows are parsed from the
			// posted page itself.
			co.generapost(EvterexUrl.mapecaction.get(EvterexUrl.patternecconsumiidp), fe.getNvps());
			feiconto.addAll(icontouserform(co));
			if (!feiconto.isEmpty()){
				co.generaget(feiconto.get(0).getUrl(), feiconto.get(0).getNvps());
			}
		} else{
			co.generapost(EvterexUrl.mapecaction.get(EvterexUrl.patternecconsumi), fe.getNvps());
		}
		// Each pass parses one result page and then follows the forward-page link. The loop ends
		// when the page has no tables, no result table or no forward link.
		while(true){
			// Jericho returns all tables in document order, outer ones before nested ones, so the
			// first match can be an enclosing table.
			tables = co.s.getAllElements("table");
			if (tables.isEmpty()) break;
			ea = new ElementAttr();
			for (Element table : tables ){
				if ( ElementUty.containelement(table,"div", "id", EvterexUrl.patternecrigarisultatobase)){
					ea.setelement(table, "");
					break;
				}
			}
			if (ea.getelement() == null){
				break;
			}
			trs = ea.getelement().getAllElements("tr");
			for (Element tr : trs){
               if (ElementUty.containelement(tr,"div", "id", EvterexUrl.patternecrigacifrebase)
						&& ElementUty.containelement(tr,"div", "id", EvterexUrl.patternecrigarisultatobase)){
					risultati = ElementUty.getallelements(tr, "div","id",EvterexUrl.patternecrigarisultatobase);
					cifre = ElementUty.getallelements(tr,"div", "id", EvterexUrl.patternecrigacifrebase);
	       			// Only rows with exactly 7 result divs and 2 amount divs produce a record;
	       			// other rows are dropped without notice.
	       			if (risultati.size() == 7 && cifre.size() == 2){
						// Record layout: "C", year, month, 2-digit day, six text columns of at
						// least 128 characters, two signed amounts and a one-character flag. With
						// a 4-character year and a 2-character month this is 1+4+2+2+768+18+1 =
						// 796 characters. Longer text is not truncated.
						out = new StringBuilder("C"+anno+mese);
						//giorno
						te = new TextExtractor(risultati.get(0));
						te.setConvertNonBreakingSpaces(true);
						te.setExcludeNonHTMLElements(true);
						try {
								// Only the digits of the day cell are kept, so "Lun 05" gives 5,
								// written "05". A cell without digits parses an empty string,
								// which throws, and the row is skipped.
								numero = Integer.parseInt(te.toString().replaceAll("\\D+",""));
						} catch (NumberFormatException inf){
							continue;
						}
						out.append(String.format("%02d",numero));			
		                // For k = 1..6 the cells are read in the order 1, 2, 4, 3, 5, 6.
		                int indice = 0;
						// le colonne 3 e 4 vengono scritte in ordine invertito
						for (int k=1;k < risultati.size() ; k++){
		                    switch(k){
		                    case 3:
		                    	indice = k + 1;
		                    	break;
		                    case 4:
		                    	indice = k -1;
		                    	break;
		                    default:
		                    	indice = k;
		                    	break;
		                    }
			                te = new TextExtractor(risultati.get(indice));
			                te.setConvertNonBreakingSpaces(true);
							te.setExcludeNonHTMLElements(true);
							// Text is upper-cased, leading whitespace is removed and every run of
							// whitespace becomes one space, then the result is left-aligned and
							// padded to 128.
							out.append(String.format("%-128s", te.toString().toUpperCase().replaceAll("^\\s+", "").replaceAll("\\s+", " ")));
						}
						//importi con segno
		    			for (Element cifra1 : cifre){
		    				int mul = 1;
		    				
		    				// The sign comes only from a leading "-" once whitespace is removed.
		    				// The magnitude keeps digits alone, so separators vanish: "-12,50"
		    				// gives -1250, written "-00001250".
		    				String test = cifra1.getTextExtractor().toString().replaceAll("\\s+","");
		    				if (test.startsWith("-")){
			    				mul = -1;
			    			}
		    				try {
		    					numero = Integer.parseInt(cifra1.getTextExtractor().toString().replaceAll("\\D+",""))*mul;
		    				} catch (NumberFormatException inf){
		    					// An amount cell with no digits is written as "+00000000" rather
		    					// than skipping the row.
		    					numero = 0;
		    				}
		    				out.append(String.format("%+09d",numero));
		    			}
		    			// The last character marks records that came through the iconto user
		    			// selector.
		    			out.append(String.format("%s",(iconto ? "I" : " ")));
		    			ritorno.add(out.toString());
	       			}
	       		}
			}
			//pagina successiva
			ea = new ElementAttr();
			// The `break` leaves only the cell loop, so later tables can still overwrite `ea`; the
			// last forward link found is the one followed.
			for (Element table : tables){
				tds = table.getAllElements("td");
				for (Element td : tds){ 
	                   if (ElementUty.containelement(td,"img", "src", EvterexUrl.patternecimgpagefw) && ElementUty.containelement(td,"a", "href", null)){
	                   	ea.setelement(ElementUty.getelement(td, "a", "href",null),"");
                        break;
	                   }
				}
			}
			if (ea.getelement() == null){
				break;
			}
			// The fetched page replaces `co.s`, and the next pass parses it.
			co.generaget(ElementUty.normalizzarichiesta(co,ea.getattributo("href")));
		}
		return ritorno;
	}
	
	
	//Estratto conto Versamenti
	public static List<String> getecversamenti(String anno, String mese) throws Throwable{
		List<String> ritorno = new ArrayList<String>();
		List<Element> tables, trs, cifre = null, risultati = null, tds;
		int numero = 0;
		RigaComando rc = RigaComando.getInstance();
		Connettore co = RigaComando.getCo();
		StringBuilder out = null;
		ElementAttr ea;
		TextExtractor te;
		String descrizioneop = "";
		rc.settalabel("Versamenti  ("+ anno + "/" + mese +")");

		// Unlike consumi, there is no iconto variant, and a missing form map is always an error.
		if ( ! EvterexUrl.mapechiddenfield.containsKey(EvterexUrl.patternecversamenti)){
			TsException err = new TsException(TsException.eErrori.NO_MAP_URL);
			err.setMessage(err.getMessage(), EvterexUrl.patternecversamenti);
			throw err;
		}
		FormEntity fe = new FormEntity(EvterexUrl.mapechiddenfield.get(EvterexUrl.patternecversamenti));
		fe.addnvps("anno", anno);
		fe.addnvps("mese", mese);
		
		co.generapost(EvterexUrl.mapecaction.get(EvterexUrl.patternecversamenti), fe.getNvps());
		
		
		while(true){
			tables = co.s.getAllElements("table");
			if (tables.isEmpty()) break;
			ea = new ElementAttr();
			for (Element table : tables ){
				if ( ElementUty.containelement(table,"div", "id", EvterexUrl.patternecrigarisultatobase)){
					ea.setelement(table, "");
					break;
				}
			}
			if (ea.getelement() == null){
				break;
			}
			trs = ea.getelement().getAllElements("tr");
			for (Element tr : trs){ 
				if (ElementUty.containelement(tr,"div", "id", EvterexUrl.patternecrigacifrebase)
					&& ElementUty.containelement(tr,"div", "id", EvterexUrl.patternecrigarisultatobase)){
					risultati = ElementUty.getallelements(tr, "div","id",EvterexUrl.patternecrigarisultatobase);
					cifre = ElementUty.getallelements(tr,"div", "id",EvterexUrl.patternecrigacifrebase);
					 
       			// Only rows with exactly 3 result divs and 2 amount divs are used; the first and
       			// third result divs are read.
       			if (risultati.size() == 3 && cifre.size() == 2){
					// Record layout: "V", year, month, 2-digit number from the third result div, a
					// 256-character description from the first, two unsigned 8-digit amounts and
					// 514 spaces. With a 4+2-character date this is 795 characters.
					out = new StringBuilder("V"+anno+mese);
		            te = new TextExtractor(risultati.get(0));
	                te.setConvertNonBreakingSpaces(true);
					te.setExcludeNonHTMLElements(true);
					descrizioneop = te.toString().toUpperCase().replaceAll("^\\s+","").replaceAll("\\s+", " ");
	                te = new TextExtractor(risultati.get(2));
	                te.setConvertNonBreakingSpaces(true);
					te.setExcludeNonHTMLElements(true);
					try {
						numero = Integer.parseInt(te.toString().replaceAll("\\D+",""));
					} catch (NumberFormatException inf){
						// If the third result div holds no digits, the row is skipped.
						continue;
					}
					out.append(String.format("%02d%-256s",numero, descrizioneop));
       				for (Element cifra1 : cifre){
    				try {
    				// Only digits are kept, so a minus sign is dropped: "-12,50" is written as
    				// "00001250".
    				numero = Integer.parseInt(cifra1.getTextExtractor().toString().replaceAll("\\D+",""));
    				} catch (NumberFormatException inf){
    					numero = 0;
    				}
    				out.append(String.format("%08d",numero));
    				}
    				// The trailing padding is appended after the amounts, not applied to the whole
    				// record.
    				ritorno.add(out.toString()+String.format("%-514s",""));
       			}
			}
			}
			//pagina successiva
			ea = new ElementAttr();
			for (Element table : tables){
				tds = table.getAllElements("td");
				for (Element td : tds){ 
                   if (ElementUty.containelement(td,"img", "src", EvterexUrl.patternecimgpagefw) && ElementUty.containelement(td,"a", "href", null)){
                   	ea.setelement(ElementUty.getelement(td, "a", "href",null),"");
                        break;
                   }
				}
			}
			if (ea.getelement() == null){
				break;
			}
			co.generaget(ElementUty.normalizzarichiesta(co,ea.getattributo("href")));
		}
		return ritorno;
	}
	
	
	// Estratto conto mensile
	public static List<String> getecmensile(String anno, String mese) throws Throwable{
		List<String> ritorno = new ArrayList<String>();
		Element risultato;
		List<Element> tables, trs, cifre = null;
		int numero = 0;
		RigaComando rc = RigaComando.getInstance();
		Connettore co = RigaComando.getCo();
		StringBuilder out = null;
		ElementAttr ea;
		rc.settalabel("EC mensile ("+ anno + "/" + mese +")");
		
		if ( ! EvterexUrl.mapechiddenfield.containsKey(EvterexUrl.patternecmensile)){
			TsException err = new TsException(TsException.eErrori.NO_MAP_URL);
			err.setMessage(err.getMessage(), EvterexUrl.patternecmensile);
			throw err;
		}
		FormEntity fe = new FormEntity(EvterexUrl.mapechiddenfield.get(EvterexUrl.patternecmensile));
		fe.addnvps("anno", anno);
		fe.addnvps("mese", mese);

		co.generapost(EvterexUrl.mapecaction.get(EvterexUrl.patternecmensile), fe.getNvps());
		// A response without any table returns no records and fetches no detail sections.
		tables = co.s.getAllElements("table");
		if (tables.isEmpty()){
			return ritorno;
		}
		ea = new ElementAttr();
		for (Element table : tables){
			// This and the later lookups use the StartWith variants of ElementUty, with the
			// non-"base" pattern constants.
			if (ElementUty.containelementStartwith(table,"div", "id", EvterexUrl.patternecrigarisultato)){
				ea.setelement(table, "");
				break;
			}
		}
		if (ea.getelement() == null){
			// nessun riepilogo mensile: si recuperano direttamente versamenti e consumi
			ritorno.addAll(getecversamenti(anno,mese));
			// With no summary table, all three detail fetches run: versamenti, then consumi
			// without and with iconto. Each fetch replaces `co.s`.
			ritorno.addAll(getecconsumi(anno,mese,false));
			ritorno.addAll(getecconsumi(anno,mese,true));
			return ritorno;
		}
		// dett is reset for each row and written into that row's record. downdett collects the links
		// of all rows as bits and decides below which detail sections are fetched.
		int dett = 0;
		// 1 = dettaglio versamenti, 2 = dettaglio consumi, 3 = entrambi
		int downdett = 0;
		boolean trovato = false;
		trs = ea.getelement().getAllElements("tr");
	    for (Element tr : trs){
            dett=0;
			// Rows holding both amount and result divs always produce a record, with dett left at
			// 0 when neither link is present.
			if (ElementUty.containelementStartwith(tr,"div", "id", EvterexUrl.patternecrigacifre)
				&& ElementUty.containelementStartwith(tr,"div", "id", EvterexUrl.patternecrigarisultato)){
				risultato = ElementUty.getelementstartwith(tr, "div", "id", EvterexUrl.patternecrigarisultato);
				if (ElementUty.getelementstartwith(risultato, "a", "href", EvterexUrl.patternecmensilehrefversamenti) != null){
                 dett = 1;	
                 downdett = downdett | 1;
                 trovato=true;
                }
                // If one row holds both links, dett ends as 2. Links repeated across rows leave
                // downdett at 1, 2 or 3.
                if (ElementUty.getelementstartwith(risultato, "a", "href", EvterexUrl.patternecmensilehrefconsumi) != null){
                     dett = 2;	
                     downdett  = downdett | dett;
                     trovato=true;
                    }
				cifre = ElementUty.getallelementsStartWith(tr,"div", "id", EvterexUrl.patternecrigacifre);
			} else {
			   if (ElementUty.containelementStartwith(tr,"div", "id", EvterexUrl.patternecvaloritotalim)
			      && ElementUty.containelementStartwith(tr,"div", "id", EvterexUrl.patternecvaloritotalimsub) && trovato){
			      risultato = ElementUty.getelementstartwith(tr, "div", "id", EvterexUrl.patternecvaloritotalim);
				  cifre = ElementUty.getallelementsStartWith(tr,"div", "id",EvterexUrl.patternecvaloritotalimsub);
			   } else {
				  continue;
			   }
			}
			// Record layout: "M", year, month, a 50-character label, one 8-digit field per amount
			// div, the dett digit and 721 spaces. The length depends on how many amount divs the
			// row has.
			out = new StringBuilder("M"+anno+mese);
			TextExtractor te = new TextExtractor(risultato);
	            	te.setConvertNonBreakingSpaces(true);
				te.setExcludeNonHTMLElements(true);
			// Besides whitespace normalisation, any "</" sequences left in the extracted text are
			// removed.
			out.append(String.format("%-50s", te.toString().toUpperCase().replaceAll("^\\s+","").replaceAll("</","").replaceAll("\\s+", " ")));
			for (Element cifra1 : cifre){
				try {
					numero = Integer.parseInt(cifra1.getTextExtractor().toString().replaceAll("\\D+",""));
				} catch (NumberFormatException inf){
					numero = 0;
				}
				out.append(String.format("%08d",numero));
			}
			ritorno.add(out.toString()+String.format("%1d%-721s",dett,""));
		}
    	// Example: one row links versamenti and another links consumi, so downdett = 1|2 = 3 and
    	// all three fetches run. With no link at all, only the iconto consumi fetch runs.
    	switch (downdett){
    	   case 0:
    		   ritorno.addAll(getecconsumi(anno,mese,true));
    		   break;
    	   case 1:
    	   		ritorno.addAll(getecversamenti(anno,mese));
    	   		break;
    	   case 2:
    		    ritorno.addAll(getecconsumi(anno,mese,false));
       	   		ritorno.addAll(getecconsumi(anno,mese,true));
       	   		break;
    	   case 3:
    		    ritorno.addAll(getecversamenti(anno,mese));
    	   	    ritorno.addAll(getecconsumi(anno,mese,false));
       	   		ritorno.addAll(getecconsumi(anno,mese,true));
       	   	    break;
    	   default:
    		    break;
	   }
		return ritorno;
	}

	//Estratto conto Annuale
	public static List<String> getecannuale(String anno) throws Throwable{
		List<String> ritorno = new ArrayList<String>();
		Element risultato;
		List<Element> tables, trs, cifre = null;
		int numero = 0;
		RigaComando rc = RigaComando.getInstance();
		Connettore co = RigaComando.getCo();
		StringBuilder out = null;
		ElementAttr ea;
		rc.settalabel("EC annuale ("+ anno + ")");
		
		// Without a summary table the annual method returns nothing; it has no detail fallback
		// like the monthly one.
		if ( ! EvterexUrl.mapechiddenfield.containsKey(EvterexUrl.patternecannuale)){
			TsException err = new TsException(TsException.eErrori.NO_MAP_URL);
			err.setMessage(err.getMessage(), EvterexUrl.patternecannuale);
			throw err;
		}
		FormEntity fe = new FormEntity(EvterexUrl.mapechiddenfield.get(EvterexUrl.patternecannuale));
		fe.addnvps("anno", anno);

		co.generapost(EvterexUrl.mapecaction.get(EvterexUrl.patternecannuale), fe.getNvps());

		tables = co.s.getAllElements("table");
		if (tables.isEmpty()){
		  return ritorno;
		}
		ea = new ElementAttr();
		for (Element table : tables){
			if (ElementUty.containelementStartwith(table,"div", "id", EvterexUrl.patternecrigarisultato)){
				ea.setelement(table, "");
				break;
			}
		}
		if (ea.getelement() == null){
			return ritorno;
		}
		trs = ea.getelement().getAllElements("tr");
		for (Element tr : trs){ 
			if (ElementUty.containelementStartwith(tr,"div", "id", EvterexUrl.patternecrigacifre)
				&& ElementUty.containelementStartwith(tr,"div", "id", EvterexUrl.patternecrigarisultato)){
				// Unlike the monthly method, totals rows here need no earlier linked row.
				risultato = ElementUty.getelementstartwith(tr, "div", "id",EvterexUrl.patternecrigarisultato);
				cifre = ElementUty.getallelementsStartWith(tr,"div", "id",EvterexUrl.patternecrigacifre);
			} else {
				if (ElementUty.containelementStartwith(tr,"div", "id", EvterexUrl.patternecetichettetotali)
					&& ElementUty.containelementStartwith(tr,"div", "id", EvterexUrl.patternecvaloritotali)){
					risultato = ElementUty.getelementstartwith(tr, "div", "id",EvterexUrl.patternecetichettetotali);
					cifre = ElementUty.getallelementsStartWith(tr,"div", "id",EvterexUrl.patternecvaloritotali);
				} else {
					continue;
				}
			}
   			// The month position is filled with "00". The label is upper-cased without whitespace
   			// normalisation, then come 8-digit amounts and 690 spaces.
   			out = new StringBuilder("A"+anno+"00");
   			out.append(String.format("%-50s", risultato.getTextExtractor().toString().toUpperCase()));
			for (Element cifra1 : cifre){
				try {
					numero = Integer.parseInt(cifra1.getTextExtractor().toString().replaceAll("\\D+",""));
				} catch (NumberFormatException inf){
					numero = 0;
				}
				out.append(String.format("%08d",numero));
			}
			ritorno.add(out.toString()+String.format("%-690s",""));
		}
		return ritorno;
	}

	
	/**
	 * Interroga il menu dell'estratto conto per recuperare le action delle form e i relativi campi hidden
	 * @throws Throwable in caso di errore
	 */
	public static void getecform() throws Throwable {
		String src = null;
		List<Element> forms = null;
		List<Element> hfields = new ArrayList<Element>();
		TreeMap<String, String> hfieldvalues = new TreeMap<String, String>();
		String action = null;
		String name = null;
		String hfieldname = null;
		String hfieldvalue = null;
		RigaComando rc = RigaComando.getInstance();
		Connettore co = RigaComando.getCo();
		rc.settalabel("Recupero Urls Ec");
		rc.videolog("Recupero dati form per interrogazione Estratto Conto...");
		// The map is read here as filled earlier; main runs `GetSaldo.recuperaurlsdatipersonali`
		// before this method.
		if ( ! EvterexUrl.mapurldatipersonali.containsKey(EvterexUrl.textaec)){
			TsException err = new TsException(TsException.eErrori.NO_MAP_URL);
			err.setMessage(err.getMessage(), EvterexUrl.textaec);
			throw err;
		}
		co.generaget(EvterexUrl.mapurldatipersonali.get(EvterexUrl.textaec));
		Element e = null;
		// The frame must be named exactly `EvterexUrl.patternecmenusx`, otherwise
		// ELEMENT_NOT_FOUND is thrown.
		if ((e = ElementUty.getelement(co.s, "frame", "name", EvterexUrl.patternecmenusx)) == null){
			TsException err = new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
			err.setMessage(err.getMessage(), EvterexUrl.patternecmenusx);
			throw err;
		}
		ElementAttr ea = new ElementAttr();
		// The frame src is saved in EvterexUrl.urlecmenusx and then fetched to read the menu
		// forms.
		ea.setelement(e,EvterexUrl.patternecmenusx);
		if ((src = ea.getattributo("src")) == null){
			TsException err = new TsException(TsException.eErrori.ATTRIBUTE_NOT_FOUND);
			err.setMessage(err.getMessage(), "Elemento : sinistra - Attributo: src");
			throw err;
		}
		EvterexUrl.urlecmenusx = ElementUty.normalizzarichiesta(co, src);
		
		
		//set URL forms e parametri hidden
		co.generaget(EvterexUrl.urlecmenusx);
		// Forms lacking either an action or a name are ignored. A later form with the same name
		// overwrites the earlier entry in both maps.
		forms = co.s.getAllElements("form"); 
		for (Element form : forms){
			ea.setelement(form);
			if ((action = ea.getattributo("action")) != null
				&& (name = ea.getattributo("name")) != null){
				// The fetch methods look forms up by `EvterexUrl.pattern*` constants, so those
				// constants must match the form names used here.
				EvterexUrl.mapecaction.put(name, ElementUty.normalizzarichiesta(co, action));
				hfields.addAll(ElementUty.getallelements(ea.getelement(), "input", "type", "hidden"));
				// A fresh map per form keeps each form's hidden values separate. The map created
				// at declaration is never stored.
				hfieldvalues = new TreeMap<String, String>();
				for (Element hfield : hfields){ 
					ea.setelement(hfield,"");
					// Hidden inputs need both a value and a name to be recorded. A repeated name
					// inside one form keeps the last value.
					if ((hfieldvalue = ea.getattributo("value")) != null
						&& (hfieldname = ea.getattributo("name")) != null){
						hfieldvalues.put(hfieldname,hfieldvalue);
					}
				}
				EvterexUrl.mapechiddenfield.put(name, hfieldvalues);
				// Clearing the list stops hidden inputs of one form from being added to the next.
				hfields.clear();
			}
		}
		rc.settalabel("");
	}
	
	
	
	/**
	 * Sets up the RigaComando singleton, including its Connettore, then runs the whole session;
	 * the order login, personal-data URLs, getecform, then fetches must be kept.
	 */
	public static void main(String[] args) {
		RigaComando.getInstance().setCheckdacbl(true);
		RigaComando.getInstance().setArgomenti(args);
		RigaComando.getInstance().setNarg(3);
		RigaComando.getInstance().go();
		RigaComando.getInstance().getVi("Accesso sito Evterex", "");
		RigaComando.getInstance().attivavideo();
		RigaComando.getInstance().setCo(new Connettore());
		try{
			List<TreeMap<String, String>> datain = Ecdacbl.popolainput();
			// An empty request list is treated as an error before any login.
			if (datain.isEmpty()){
				throw new TsException(TsException.eErrori.NO_TODO);
			}
			Accesso.autentica();
			GetSaldo.recuperaurlsdatipersonali();
			getecform();
			List<String> rit = new ArrayList<String>();
			for (TreeMap<String, String> a : datain){
				// A missing tipo key makes `equals` throw, which the catch handles like any other
				// error. Unknown tipo values are skipped silently.
				if (a.get("tipo").equals("A")){
					rit.addAll(getecannuale(a.get("anno")));
				} else {
				 if (a.get("tipo").equals("M")){
					rit.addAll(getecmensile(a.get("anno"), a.get("mese")));
				 } else {
				  if (a.get("tipo").equals("V")){
					rit.addAll(getecversamenti(a.get("anno"), a.get("mese")));
				  } else {
				   if (a.get("tipo").equals("C")){
					rit.addAll(getecconsumi(a.get("anno"), a.get("mese"),false));
					// A consumi request always yields both the plain and the iconto records.
					rit.addAll(getecconsumi(a.get("anno"), a.get("mese"),true));
				   }
				  }
				 }
				}
			}
			// Logout runs before the empty check, but an exception in any fetch skips both logout
			// and output.
			Accesso.logout();
			if (rit.isEmpty()){
				throw new TsException(TsException.eErrori.NO_DATA);
			}
			// All records are written together only after every request has succeeded.
			Datainout.scriviout(rit);
		} catch (Throwable t){
			// Any Throwable is logged through Gerrori and the process exits with status 0, so
			// `opok` runs only on success.
			new Gerrori(t, new GetEc().getClass());
			Gerrori.scrivierrore();
			System.exit(0);
		}
		Gerrori.opok();
	}

}

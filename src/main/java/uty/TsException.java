package uty;

public class TsException extends Exception {

	/**
	 * Default level when the record is built by Gerrori; it appears as the first two digits of the
	 * record.
	 */
	public int level=91;
	
	public String smotivo;

	
	/**
	 * Every listed value has a text; an unlisted value would leave smotivo null, so getMessage
	 * would return null.
	 */
	public TsException (eErrori motivo) {
		switch (motivo) {
		case ARGNV:
			smotivo = "Numero di argomenti non valido";
			break;
		case NORMALIZE_ERROR:
			smotivo ="Errore normalizzazione url";
			break;
		case INVALID_DIR:
			smotivo = "Direttorio Temporaneo non valido";
			break;
		case INVALID_DACBL:
			smotivo = "File \"dacbl\" non trovato";
			break;
		case INVALID_PHOST:
			smotivo ="Proxy Host non valido";
			break;
		case INVALID_PPORT:
			smotivo ="Proxy Port non valida";
			break;
		case TIMEOUT_NOT_NUMERIC:
			smotivo ="Timeout non numerico";
			break;
		case ELEMENT_NOT_FOUND:
			smotivo ="Elemento non trovato";
			break;
		case ATTRIBUTE_NOT_FOUND:
			smotivo ="Attributo non trovato";
			break;
		case AUTH_FAIL:
			smotivo ="Autenticazione fallita";
			break;
		case MAPPA_RIFERIMENTI_MENU_NOT_FOUND:
			smotivo ="Mappa Url menù vuota";
			break;
		case NO_FIELD_SALDO_FOUND:
			smotivo ="Impossibile determinare saldo residuo - Label testata o Label dettaglio non trovate";
			break;
		case NO_MAP_URL:
			smotivo ="Url per la funzione richiesta non disponibile";
			break;
		case NO_TODO:
			smotivo ="Nessuna operazione da eseguire";
			break;
		case NO_DATA:
			smotivo ="Nessun dato recuperato";
			break;
			default:
		}
			
		
	}
	
	/**
	 * Adding a value here needs a matching case in the constructor, otherwise its message stays
	 * null.
	 */
	public enum eErrori {ARGNV, 
						 INVALID_DIR, // Direttorio Temporaneo non valido 
						 INVALID_DACBL, // File "dacbl" non trovato
						 INVALID_PHOST, // Proxy Host non valido
						 INVALID_PPORT, // Proxy Port non valida
						 TIMEOUT_NOT_NUMERIC, // Timeout non numerico
						 ELEMENT_NOT_FOUND, // element not found
						AUTH_FAIL,// login fallito
						 ATTRIBUTE_NOT_FOUND, // attribute not found
						NORMALIZE_ERROR,
						MAPPA_RIFERIMENTI_MENU_NOT_FOUND,//map url
						NO_FIELD_SALDO_FOUND, //field not found
						NO_MAP_URL,				// no map url
						NO_TODO, // Nessuna operazione da eseguire
						NO_DATA // Nessun Dato
						};

	/**
	 * Returns smotivo instead of the Exception message, so both forms of setMessage change what
	 * Gerrori records.
	 */
	@Override
	public String getMessage() {
		return smotivo;
	}
	
public void setMessage(String messaggio) {
		smotivo=messaggio;
	}

/**
 * Appends extra detail in brackets, e.g. "Timeout non numerico" with "abc" gives "Timeout non
 * numerico (abc)".
 */
public void setMessage(String messaggio,String ext) {
	smotivo= messaggio +" ("+ext+")";
}
public int getLevel(){
	return level;
}
}

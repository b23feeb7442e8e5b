/*
 * Turns a Throwable into one fixed-width, pipe-separated error record held in static Serrore,
 * echoes the trace to the Video window when it exists, and writes the record to the file named by
 * Environment.getEsito(). Both constructors locate the first stack frame belonging to the caller
 * class's package. opok writes a success record and ends the process with code 0.
 */
package uty;

import java.io.File;
import java.io.PrintStream;

public class Gerrori {

	/**
	 * Static, so the most recent constructor or seterrore call overwrites it for every instance.
	 */
	private static String Serrore="";
	/**
	 * Stays 90 unless the Throwable is a TsException, which supplies its own level.
	 */
	private int level=90;

	public Gerrori() {
	}
	
	public void logvideo(StackTraceElement [] st,String avideo, String messaggio){
		
		// Without a window nothing is shown, not even the stop-on-error dialog.
		if (Environment.getInstance().getVi()==null){
			
			return;

		}
		
		Environment.getInstance().getVi().videolog(avideo);
		
		for (StackTraceElement a:st){
			Environment.getInstance().getVi().videolog("\t"+a.toString());
		}
		Environment.getInstance().getVi().videolog(messaggio);
		
		// The dialog is modal and blocks until dismissed.
		if (Environment.getStoponerror()) {
			javax.swing.JOptionPane.showConfirmDialog(null,messaggio,
					Environment.getInstance().getVi().getTitle(),javax.swing.JOptionPane.DEFAULT_OPTION,javax.swing.JOptionPane.ERROR_MESSAGE) ;
			}
		
	}
	public Gerrori(java.lang.Throwable t, java.lang.Class c) {
		
		String pack=c.getPackage().getName();
		String classe="";
		int linea=0;
		String metodo="";
		StackTraceElement st [] = t.getStackTrace();
		int i = st.length;
		// If no frame matches the package, classe and metodo stay empty and linea stays 0.
		for (int k=0; k<=i-1;k++){
			if (st[k].getClassName().startsWith(pack)){
				classe=st[k].getClassName();
				linea=st[k].getLineNumber();
				metodo=st[k].getMethodName();
				break;
				}
		}

		if (t instanceof TsException){
			level=((TsException)t).getLevel();
		}
		
		Serrore = String.format("%02d|%-50s|%-256s|%-50s|%-20s|%05d",level,t.getClass().getSimpleName(),t.getMessage(),classe,metodo,linea);
		
		logvideo(st,t.toString(),"Errore: "+t.getClass().getSimpleName()+"\nMessaggio: "+t.getMessage()+
				"\nClasse: "+classe+"\nMetodo: "+metodo+"\nLinea: "+linea);

		
	}
	
	
	public Gerrori(java.lang.Throwable t, java.lang.Class c, String errore) {
		
		String pack=c.getPackage().getName();
		String classe="";
		int linea=0;
		String metodo="";
		StackTraceElement st [] = t.getStackTrace();
		int i = st.length;
		for (int k=0; k<=i-1;k++){
			if (st[k].getClassName().startsWith(pack)){
				classe=st[k].getClassName();
				linea=st[k].getLineNumber();
				metodo=st[k].getMethodName();
				break;
				}
		}

		if (t instanceof TsException){
			level=((TsException)t).getLevel();
		}
		// The record's message column holds errore, while the window text still shows
		// t.getMessage().
		Serrore = String.format("%02d|%-50s|%-256s|%-50s|%-20s|%05d", level,t.getClass().getSimpleName(),errore,classe,metodo,linea);
		
		logvideo(st,errore,"Errore:"+t.getClass().getSimpleName()+"\nMessaggio: "+t.getMessage()+
				"\nClasse: "+classe+"\nMetodo: "+metodo+"\nLinea: "+linea);

	
	}
	
	public String geterrore(){
		return Serrore;
	}

	public static void seterrore(String errore){
		Serrore=errore;
	}

	public static void scrivierrore(){
		File ferrore=new File (Environment.getEsito());
		PrintStream ps=null;
		try{
			// On failure the process exits with 91, so ps is never null below.
			ps=new PrintStream (ferrore);
		}catch(Throwable t){
			t.printStackTrace();
			System.exit(91);
		}
		ps.print(Serrore);
		ps.flush();
		ps.close();
	}
	
	public static void opok(){
		seterrore("00|Operazione completata");
		scrivierrore();
		// Never returns to the caller.
		System.exit(0);
	}
}

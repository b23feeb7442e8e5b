/*
 * Exchanges line-based data through the files whose paths Environment holds: scriviout writes the
 * acbl file and apriin reads the dacbl file.
 */
package uty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class Datainout
{
	public static void scriviout(String oggetto) throws Throwable
	{
		List<String> fuori = new ArrayList<String>();
		fuori.add(oggetto);
		scriviout (fuori);
	}
	
	/**
	 * Overwrites the acbl file, one line per element.
	 */
	public static void scriviout(List<String> l) throws Throwable
	{
		File out = new File(Environment.getAcbl());
		PrintStream ps = null;
		
		ps = new PrintStream(out);
		for (String stringa:l)
			ps.println(stringa);
			
		ps.flush();
		ps.close();	
	}
	
	/**
	 * Blank lines are skipped; a file with no non-empty line throws NO_TODO instead of returning
	 * an empty list.
	 */
	public static List<String> apriin() throws Throwable
	{
		List<String> ingresso = new ArrayList<String>();
		BufferedReader isdacbl = new BufferedReader(new FileReader(Environment.getDacbl()));
		String filein = "";
		
		while ((filein = isdacbl.readLine()) != null)
		{
			if(filein.length() > 0)
				ingresso.add(filein);
		}
		
		isdacbl.close();
		
		if (ingresso.isEmpty())
			throw new TsException(TsException.eErrori.NO_TODO);
		
		return ingresso;
	}
}

/*
 * Holds the run settings in static fields that instance setters write and static getters read, so
 * the whole program sees one configuration. elabora parses command-line options into these fields.
 * setTempdir moves the output, input, result and log files into a directory. The video methods
 * forward to an optional Video window and do nothing when there is none. Connettore reads the
 * timeout, proxy and debug settings when it is built, so elabora must run first for them to take
 * effect.
 */
package uty;

import java.io.File;

public class Environment 
{
    /**
     * Created lazily by getInstance; all fields are static, so every instance writes the same
     * settings.
     */
    private static  Environment rc 	 = null;
    private static  String[]    argomenti = null;
    private static  String      proxyhost = null;
    private static  int         proxyport = 0;
    private static  boolean     debug = false;
    private static  boolean     checkdacbl = false;
    private static  int         timeout = 0; //connection timeout
    private static  int			sotimeout = 0; //socket timeout
    /**
     * Empty until setTempdir succeeds; while it is empty, the file setters leave the bare names
     * unchanged.
     */
    private static  String		tempdir = "";
    private static  String		dacbl	= "dacbl";
    private static  String 		acbl	= "acbl";
    private static  String		esito	= "esito";
    /**
     * Number of leading positional arguments that elabora skips.
     */
    private static  int			narg   = 0;
    private static  String 		user = "";
    private static  String 		passwd = "";
    private static  String 		logfile	= "logfile.txt";
    private static Video		video = null;
    private static boolean 		stoponerror	= false;
    /**
     * Shared Connettore registered with setCo.
     */
    private static Connettore 	co;
    private static boolean videoon=true;
    
    
    public Environment() 
    {
    	setvideoinstance();
    }

    
    public Environment(String[] args) 
    {
    	setvideoinstance();
    	setArgomenti(args);
    }

    public Environment(String[] args, int argn)
    {
    	setvideoinstance();
    	setArgomenti(args);
    	setNarg(argn);
    }
    
    public static Environment getInstance()
    {
        if (rc == null)
            rc = new Environment();
        
        return rc;
    }
    
    /**
     * If Video.getinstance throws, video stays null and every video method below does nothing.
     */
    private void setvideoinstance()
    {
    	try
    	{
    		video = Video.getinstance();
    	}
    	catch(Exception e)
    	{
    		video = null;
    	}
    }
    public void setArgomenti(String[] inargomenti)
    {
    	argomenti = inargomenti;
    }
    
    public static String[] getArgomenti()
    {
    	return argomenti;
    }
    
    public static boolean getCheckdacbl()
    {
    	return checkdacbl;
    }

    public void setCheckdacbl(boolean incheckdacbl)
    {
    	checkdacbl = incheckdacbl;
    }
    
	public static boolean getDebug() 
	{
		return debug;
	}
	
	public void setDebug(boolean indebug) 
	{
		debug = indebug;
	}
	
	public static String getProxyhost() 
	{
		return proxyhost;
	}
	
	public void setProxyhost(String inproxyhost) 
	{
		proxyhost = inproxyhost;
	}
	public static int getProxyport() 
	{
		return proxyport;
	}
	
	public void setProxyport(int inproxyport) 
	{
		proxyport = inproxyport;
	}

	public static int getSotimeout() 
	{
		return sotimeout;
	}
	
	public void setSotimeout(int insotimeout) 
	{
		sotimeout = insotimeout;
	}

	public static int getTimeout() 
	{
		return timeout;
	}

	public void setTimeout(int intimeout) 
	{
		timeout = intimeout;
	}
	
    public static String getTempdir()
    {
        return tempdir;
    }
    
    /**
     * Accepts only an existing directory; otherwise it throws INVALID_DIR and no path changes. It
     * then adds tempdir in front of the current file names, e.g. tempdir /tmp turns acbl into
     * /tmp/acbl with the platform separator. Call setCheckdacbl before this if the dacbl existence
     * check is wanted.
     */
    public void setTempdir(String intempdir) throws TsException
    {      
    	
    	if ((new File(intempdir).exists()) && (new File(intempdir).isDirectory()))
    		tempdir = intempdir;
    	else
    		throw new TsException(TsException.eErrori.INVALID_DIR);
    	
    	setEsito();
    	setLogFile();
    	setAcbl();
    	setDacbl();
    }
    
    public void setLogFile()
    {
    	if(getTempdir().trim().equals(""))
    		return;
    	
    	logfile = getTempdir() + File.separator + logfile;
    }
    
    public static String getLogFile()
    {
    	
    	return logfile;
    }

    public static String getAcbl()
    {
        return acbl;
    }
    
    public void setAcbl()
    {
    	if(getTempdir().trim().equals(""))
    		return;
    	
        acbl = getTempdir() + File.separator + acbl;
    }


    public static String getDacbl()
    {
        return dacbl;
    }
    
    
    public void setDacbl() throws TsException
    {
    	if(getTempdir().trim().equals(""))
    		return;
    	
    	dacbl = getTempdir() + File.separator + dacbl;
    	
    	// By the time INVALID_DACBL is thrown, dacbl already holds the new path.
    	if (getCheckdacbl() && ! new File(dacbl).exists())
    		throw new TsException(TsException.eErrori.INVALID_DACBL);
    }

    public static String getEsito() 
    {
    	return esito;
    }
    
    public void setEsito() 
    {
    	if(getTempdir().trim().equals(""))
    		return;
    	
    	esito = getTempdir() + File.separator + esito;
    	
    }
    
    public void setNarg(int innarg)
    {
    	narg = innarg;
    }
    
    public static int getNarg()
    {
    	return narg;
    }
    
	public static String getPasswd() 
	{
		return passwd;	}
	
	public void setPasswd(String inpasswd) 
	{
		passwd = inpasswd;	
	}

	public static String getUser() 
	{
		return user;
	}
	
	public void setUser(String inuser) 
	{
		user = inuser;
	}
	
	/**
	 * Deletes the files at their current paths; before setTempdir these are bare names in the
	 * working directory.
	 */
	public void puliscifuori()
	{
		new File(getAcbl()).delete();
		new File(getEsito()).delete();
		new File(getLogFile()).delete();
	}
	
	/**
	 * Sets the title and label only when a window exists; the result may be null.
	 */
	public Video getVi(String Titolo, String label)
	{
		if (video != null)
		{
			video.setTitle(Titolo);
			video.settalabel(label);
		}
		return video;
	}
	
	public void settalabel(String label)
	{
		if (video != null)
			video.settalabel(label);
	}
	
	public void attivavideo()
	{
		// Shows or hides the window according to videoon, which the NOWIN option clears.
		if (video != null)
			video.setVisible(getVideoon());
	}
	
	public Video getVi()
	{
		return video;
	}
	public void videolog(String stringa)
	{
		if (video != null)
			video.videolog(stringa);
	}
	
	public void avanza(int perc)
	{
		if (video != null)
			video.avanza(perc);
	}
	
	public void avanza(int numerorecord, float incremento)
	{
		if (video != null)
			video.avanza(numerorecord, incremento);
	}
	
	public static boolean getStoponerror()
	{
		return stoponerror;
	}
	
	public void setStoponerror(boolean instoponerror) 
	{
		stoponerror	 = instoponerror;
	}
	
    public void setCo(Connettore inco)
    {
        co = inco;
    }
    
    public static Connettore getCo()
    {
        return co;
    }

    
    
    public boolean getVideoon() 
    {
		return videoon;
	}


	public void setVideoon(boolean invideoon) 
	{
		videoon = invideoon;
	}


	//Elaborazione argomenti
    public void elabora() throws TsException
    {
		// Arguments before index narg are positional and skipped. narg must be positive and no
		// greater than the argument count, otherwise ARGNV is thrown. Unrecognised options are
		// ignored.
		if (getArgomenti().length >= getNarg() && getNarg() > 0) 
		{
			String daprocessare = "";
			int indiceuguale 	= 0;
			int indiceduepunti 	= 0;
			
			for (int k = getNarg(); k < getArgomenti().length; k++)
			{
				daprocessare = getArgomenti()[k].trim();
				
				indiceuguale 	= daprocessare.indexOf("=");
				indiceduepunti	= daprocessare.indexOf(":");
				
			   	if (daprocessare.equalsIgnoreCase("DEBUG"))
			   	{
			   		// DEBUG also switches on stop-on-error.
			   		setDebug(true);
			   		setStoponerror(true);
			   	}
			    else if (daprocessare.equalsIgnoreCase("NOWIN"))
			    	setVideoon(false);
			    else if (daprocessare.toUpperCase().startsWith("PROXY") && (indiceduepunti != -1))
			   	{
		    		// PROXY=host:port takes the host between "=" and ":" and the port after ":",
		    		// e.g. PROXY=h:8080 gives host h and port 8080. The port is parsed before the
		    		// host is checked, so a bad port reports INVALID_PPORT even when the host is
		    		// empty.
		    		String sproxyhost 	= daprocessare.substring((indiceuguale + 1), indiceduepunti);
		    		String sproxyport 	= daprocessare.substring(indiceduepunti + 1);
		    		try
		    		{
		    			int proxyp = Integer.parseInt(sproxyport.trim());
		    			setProxyport(proxyp);
		    		}
		    		catch (Exception t)
		    		{
		    			throw new TsException(TsException.eErrori.INVALID_PPORT);
		    		}
		    		if (sproxyhost.length() == 0)
						throw new TsException(TsException.eErrori.INVALID_PHOST);
		    		setProxyhost(sproxyhost.trim());
			   	}
			    else if (daprocessare.toUpperCase().startsWith("TIMEOUT") && (indiceuguale != -1))
			    {	
			    	try
			    	{
			    		// TIMEOUT=5000 sets a 5000 ms connection timeout. SOTIMEOUT does not start
			    		// with TIMEOUT, so the two options never collide.
			    		setTimeout(Integer.parseInt(daprocessare.substring(indiceuguale + 1)));
			    	}
			    	catch (Exception t)
			    	{
			    		throw new TsException(TsException.eErrori.TIMEOUT_NOT_NUMERIC);
			    	}
			    }
			    else if (daprocessare.toUpperCase().startsWith("SOTIMEOUT")  && (indiceuguale != -1))
			    {
			    	try
			    	{
			    		// Socket timeout in milliseconds; a non-numeric value raises the same
			    		// error code as TIMEOUT.
			    		setSotimeout(Integer.parseInt(daprocessare.substring(indiceuguale + 1)));
			    	}
			    	catch (Exception t)
			    	{
			    		throw new TsException(TsException.eErrori.TIMEOUT_NOT_NUMERIC);
			    	}
			    }
			   	
			   	
			}
		}
		else
			throw new TsException(TsException.eErrori.ARGNV);
    }
}

/*
 * Wraps an Apache HttpClient so a session can run GET and POST requests one after another, with
 * cookies kept in the client and request details kept in a shared context. Each generaget or
 * generapost call builds the request, adds the Referer taken from the previous response, executes
 * it and then calls elaboraentity. elaboraentity records the target host, the request, the
 * download filename and the content type. HTML and JavaScript bodies are parsed into s; any other
 * body stays in entity until scrivifile streams it to disk. A POST answered with 302 is followed
 * with a GET.
 */
package uty;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class Connettore 
{
	public String FS = File.separator;
	/**
	 * Static, so every Connettore shares one client and its cookie store; each constructor call
	 * replaces it for all instances.
	 */
	private static DefaultHttpClient httpclient;
	/**
	 * Last response, also static; elaboraentity and eseguimetodopost read it right after execute.
	 */
	private static HttpResponse response;
	
	private static HttpGet  httpget;
	private static HttpPost httppost;

	/**
	 * Passed to every execute; elaboraentity reads the target host and the final request from it.
	 */
	public HttpContext localContext = new BasicHttpContext();
	
	public HttpHost targethost;
	public HttpUriRequest req;
	
	public String 		location;
	public HttpEntity 	entity;
	/**
	 * Parsed page of the last HTML or JavaScript response, or null; whenever it is set, entity is
	 * null.
	 */
	public Source 		s;
	public String 		ct;
	/**
	 * Filename from the last response's Content-Disposition, "Unknown" when none can be read, null
	 * when the header is absent.
	 */
	public String 		cdfn;
	private static	Header[] 	cd;
	public boolean fatal;
	/**
	 * Set by elaboraentity to the last requested URL and sent as Referer on the next request; null
	 * before the first response.
	 */
	public String referer = null;
	private Gerrori err;
	private SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssS");

	/**
	 * Numbers the debug page dumps written by elaboraentity.
	 */
	private int debugid = 0;

	/**
	 * The logging properties are set before the client is created so commons-logging sees them.
	 * Timeouts and proxy are read from Environment only here, so they must be configured before
	 * construction; zero values keep the HttpClient defaults.
	 */
	public Connettore() 
	{
		if (Environment.getDebug())
		{
			System.setProperty("org.apache.commons.logging.Log","uty.TsSimpleLog");
			System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http","debug");
		}
		
		httpclient = new DefaultHttpClient();
		// Retries a failed request up to 3 times, including requests already sent.
		httpclient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));
		
		httpclient.getParams().setParameter("http.protocol.allow-circular-redirects", true);
		httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Mozilla/5.0 (Windows NT 5.0; rv:12.0) Gecko/20100101 Firefox/12.0");
		
		if (Environment.getTimeout() > 0)
			settatimeout(Environment.getTimeout());
		
		if (Environment.getSotimeout() > 0)
			settasotimeout(Environment.getSotimeout());
		
		if ((Environment.getProxyhost() != null) && (Environment.getProxyport() != 0))
		{
			HttpHost hcProxyHost = new HttpHost(Environment.getProxyhost(), Environment.getProxyport());
			httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, hcProxyHost);
		}
	}

	public void settatimeout(int msec)
	{
		HttpParams p = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(p, msec);
	}
	
	public void settasotimeout(int msec)
	{
		HttpParams p = httpclient.getParams();
		HttpConnectionParams.setSoTimeout(p, msec);
	}
	
	/**
	 * Compares the given name with each stored cookie name, ignoring case; an empty store gives
	 * false.
	 */
	public boolean trovacookie(String cookie)
	{
		List<Cookie> cookies = httpclient.getCookieStore().getCookies();
		 if (cookies.isEmpty()) 
			 return false;
		 
		 for (int i = 0; i < cookies.size(); i++) 
		 {
			 if (cookies.get(i).getName().equalsIgnoreCase(cookie))
				 return true;
		 }
		 return false;
	}
	public void spegni()
	{
		// The client is static, so this closes connections for every instance.
		httpclient.getConnectionManager().shutdown();
	}
	
	/**
	 * Like the other overloads, this logs the URL, attaches the Referer and hands off to
	 * eseguimetodopost.
	 */
	public void generapost(String Url, MultipartEntity richiesta) throws IOException
	{
		
		System.out.println("Post : " + Url);
		Environment.getInstance().videolog("Post : " + Url);
		httppost = new HttpPost(Url);
		httppost.setEntity(richiesta);
		if (referer != null)
			httppost.addHeader("Referer",referer);
		eseguimetodopost();
	}
	
	public void generapost(String Url, HttpEntity e) throws IOException
	{
		System.out.println("Post : " + Url);
		Environment.getInstance().videolog("Post : " + Url);
		httppost = new HttpPost(Url);
		httppost.setEntity(e);
		if (referer != null)
			httppost.addHeader("Referer",referer);
		eseguimetodopost();
	}
	
	public void generapost(String Url, List<NameValuePair> nvps) throws IOException
	{
		System.out.println("Post : " + Url);
		Environment.getInstance().videolog("Post : " + Url);
		httppost = new HttpPost(Url);
		httppost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		if (referer != null)
			httppost.addHeader("Referer",referer);
		eseguimetodopost();
	}
	
	public void generaget(String Url)  throws IOException
	{
		System.out.println("Get  : " + Url);
		Environment.getInstance().videolog("Get  : " + Url);
		httpget = new HttpGet(Url);
		if (referer != null)
			httpget.addHeader("Referer",referer);
		eseguimetodoget();
	}

	public void generaget(String Url, List<NameValuePair> nvps)  throws IOException
	{
		System.out.println("Get  : " + Url);
		Environment.getInstance().videolog("Get  : " + Url);
		// The pairs are form-encoded in UTF-8 and appended after "?", so a=1 and b=x y give
		// Url?a=1&b=x+y.
		httpget = new HttpGet(Url + "?" + EntityUtils.toString(new UrlEncodedFormEntity(nvps, HTTP.UTF_8)));
		if (referer != null)
			httpget.addHeader("Referer",referer);
		eseguimetodoget();
	}

	/**
	 * Only a 302 is followed, and only its first Location header is used. A relative Location such
	 * as /next gets the target host URI recorded by elaboraentity as a prefix. The follow-up GET
	 * overwrites response, s and referer.
	 */
	private void eseguimetodopost() throws IOException
	{
		response = httpclient.execute(httppost, localContext);
		elaboraentity();
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY)
		{
			Header[] locations = response.getHeaders("Location");
			// The body is consumed before redirecting so the connection is released.
			if (entity != null)
				entity.consumeContent();
			
			if (locations.length > 0)
			{
				Environment.getInstance().videolog("Richiesta ridirect in esecuzione...");
				
				if (locations[0].getValue().startsWith("http"))
					generaget(locations[0].getValue());
				else
					generaget(targethost.toURI() + locations[0].getValue());
			}
		}
	}

	private void eseguimetodoget() throws IOException
	{
		response = httpclient.execute(httpget, localContext);
		elaboraentity();
	}
	
	/**
	 * Refreshes per-response state. Target host and request come from localContext, and referer
	 * becomes the host URI plus the request URI. s, ct and cdfn are cleared first so values from
	 * the previous response never carry over.
	 */
	public void elaboraentity() throws IOException
	{
		targethost = (HttpHost)localContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
		req = (HttpUriRequest)localContext.getAttribute(ExecutionContext.HTTP_REQUEST);
		referer = targethost.toURI() + req.getURI();
		
		s = null;
		ct = null;
		cdfn = null;
		
		cd = response.getHeaders("Content-Disposition");
		if (cd.length > 0)
		{  // nome del file scaricato
			// Uses the first element of the first Content-Disposition header: its value if
			// present, else its filename parameter, else "Unknown".
			if (cd[0].getElements()[0].getValue() != null)
				cdfn = cd[0].getElements()[0].getValue().toString();
			else if (cd[0].getElements()[0].getParameterByName("filename") != null && cd[0].getElements()[0].getParameterByName("filename").getValue() != null)
				cdfn = cd[0].getElements()[0].getParameterByName("filename").getValue();
			else 
				cdfn = "Unknown";
		}
		entity = response.getEntity();
		if (entity != null) 
		{
			if (entity.getContentType() != null)
				ct = entity.getContentType().getValue();
			else
				ct = "";
			
            // Only HTML and JavaScript are parsed. entity is then cleared because its stream has
            // been read, so scrivifile falls back to s.
            if (ct.startsWith("text/html") || ct.startsWith("application/x-javascript")) 
            {
                 s = new Source(entity.getContent());
                 entity = null;
                 if (Environment.getDebug())
                 {
	                 // The debug copy goes to tempdir with a five-digit number, e.g. the 7th dump
	                 // becomes 00007.html.
	                 debugid++;
	                 OutputDocument od = new OutputDocument(s);
					 FileWriter fw = new FileWriter (Environment.getTempdir() + FS + String.format("%05d", debugid) + ".html");
					 od.writeTo(fw);
					 fw.close();
					 od = null;
                 }
            }
		}
	}
	/**
	 * Deletes any existing file, then copies the pending entity stream or, failing that, s encoded
	 * as ISO-8859-1. If neither is set, or any step fails, Gerrori logs the error and false is
	 * returned.
	 */
	public boolean scrivifile(String nomefile)
	{
		File delfile = new File(nomefile);
		delfile.delete();
		
		int count = 0;
		byte[] bytes = new byte[8192];
        FileOutputStream fout = null;
        BufferedInputStream br = null;
		try
		{
			fout = new FileOutputStream(nomefile);
			if (entity != null)
				br = new BufferedInputStream(entity.getContent());
			else
				br = new  BufferedInputStream(new ByteArrayInputStream(s.toString().getBytes("ISO-8859-1")));

			while ((count = br.read(bytes)) != -1 && (count <= 8192))
				fout.write(bytes, 0, count);

	        if (count != -1)
	           fout.write(bytes, 0, count);
			
			br.close();
			fout.flush();
			fout.close();
		}
		catch (Throwable t)
		{
			err = new Gerrori(t, this.getClass());
			err.scrivierrore();
			return false;
		}
		finally
		{
			try { if (br != null) br.close(); if (fout != null) fout.close(); } catch (IOException e) { }
		}
		
		return true;
	}

}

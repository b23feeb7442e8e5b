/*
 * Collects form fields as an ordered list of name/value pairs and turns them into a UTF-8
 * URL-encoded HTTP request body, with an optional URL kept alongside for the caller.
 */
package uty;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class FormEntity {

	private List<NameValuePair> nvps=new ArrayList<NameValuePair>();
	private String url=null;

	public FormEntity() {
		
	}

	/**
	 * TreeMap iterates in ascending key order, so preloaded pairs are added sorted by name.
	 */
	public FormEntity(TreeMap<String, String> preload) {
		for(Map.Entry<String, String>a:preload.entrySet()){
			addnvps(a.getKey(),a.getValue());
		}
	}
	public void clearnvps(){
		nvps.clear();
	}
	public void addnvps(String nome,String valore){
		nvps.add(new BasicNameValuePair(nome, valore));
	}
	/**
	 * Drops every existing pair first, leaving exactly this one.
	 */
	public void generanvps(String nome,String valore) {
		clearnvps();
		nvps.add(new BasicNameValuePair(nome, valore));
	}

	public void addallnvps(List<NameValuePair>in){
		nvps.addAll(in);
	}
	/**
	 * Returns the live list, so changes made by the caller alter the next generated entity.
	 */
	public List<NameValuePair> getNvps() {
		return nvps;
	}
	public HttpEntity generaentity() throws UnsupportedEncodingException{
		return new UrlEncodedFormEntity(nvps,"UTF-8");
	}
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
}

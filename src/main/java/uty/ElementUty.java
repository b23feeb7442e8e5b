/*
 * Static helpers that search a Jericho element tree for descendants of one tag that carry a given
 * attribute. A value, when given, must match exactly or as a prefix. Depending on the helper, they
 * return all matches, the first match or a boolean. Each call reuses one ElementAttr, pointed at
 * each candidate in turn with setelement. normalizzarichiesta turns a form action or link into an
 * absolute URL using the host and request that a Connettore recorded last.
 */
package uty;

import java.util.ArrayList;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class ElementUty 
{
	/**
	 * A null value accepts any element that has the attribute. An exception while inspecting an
	 * element is swallowed and only that element is skipped, so one bad element never aborts the
	 * search.
	 */
	public static List<Element> getallelements(Element elemento, String tipoelemento, String attributo, String value)
	{
		List<Element> ritorno = new ArrayList<Element>();
		
		List<Element> elements = elemento.getAllElements(tipoelemento);
		
		ElementAttr ea = new ElementAttr();
		
		if (! elements.isEmpty())
		{
			for(Element e : elements)
			{
				try
				{
					ea.setelement(e);
					if (ea.haveattr(attributo))
					{
						if(value != null)
						{
							if (ea.getattributo(attributo).equals(value))
								ritorno.add(e);
						}
						else
							ritorno.add(e);
					}
				}
				catch (Throwable t)
				{
				}
			}
		}
		return ritorno;
	}
	/**
	 * Same rules as getallelements, but value is matched as a prefix.
	 */
	public static List<Element> getallelementsStartWith(Element elemento, String tipoelemento, String attributo, String value)
	{
		List<Element> ritorno = new ArrayList<Element>();
		
		List<Element> elements = elemento.getAllElements(tipoelemento);
		
		ElementAttr ea = new ElementAttr();
		
		if (! elements.isEmpty())
		{
			for(Element e : elements)
			{
				try
				{
					ea.setelement(e);
					if (ea.haveattr(attributo))
					{
						if(value != null)
						{
							if (ea.getattributo(attributo).startsWith(value))
								ritorno.add(e);
						}
						else
							ritorno.add(e);
					}
				}
				catch (Throwable t)
				{
				}
			}
		}
		return ritorno;
	}
	
	
	/**
	 * A limit of zero or less means no cap. Otherwise a subList view of at most limit items is
	 * returned, e.g. limit 2 over 5 matches gives the first 2.
	 */
	public static List<Element> getallelements(Element elemento, String tipoelemento, String attributo, String value, int limit)
	{
		List<Element> ritorno = getallelements(elemento, tipoelemento, attributo, value);
		if (limit > 0)
		{
			if (ritorno.size() > limit)
				return ritorno.subList(0, limit);
		}
		return ritorno;
	}
	
	/**
	 * Accepts an Element or a Source; any other object, null included, yields null. Returns the
	 * first match in getAllElements order.
	 */
	public static Element getelement(Object elemento, String tipoelemento, String attributo, String value)
	{
		List<Element> elements 	= new  ArrayList<Element>();
		Element ritorno			= null;
		
		if (elemento instanceof Element)
			elements = ((Element) elemento).getAllElements(tipoelemento);
		else if (elemento instanceof Source)
			elements = ((Source) elemento).getAllElements(tipoelemento);
		else
			return ritorno;
		
		ElementAttr ea = new ElementAttr();
		
		if (! elements.isEmpty())
		{
			for(Element e : elements)
			{
				try
				{
					ea.setelement(e);
					if (ea.haveattr(attributo))
					{
						if(value != null)
						{
							if (ea.getattributo(attributo).equals(value))
								return e;
						}
						else
							return e;
					}
				}
				catch (Throwable t)
				{
				}
			}
		}
		return ritorno;
	}

	/**
	 * Prefix-matching version of getelement, with the same Element or Source rule.
	 */
	public static Element getelementstartwith(Object elemento, String tipoelemento, String attributo, String value)
	{
		List<Element> elements 	= new  ArrayList<Element>();
		Element ritorno			= null;
		
		if (elemento instanceof Element)
			elements = ((Element) elemento).getAllElements(tipoelemento);
		else if (elemento instanceof Source)
			elements = ((Source) elemento).getAllElements(tipoelemento);
		else
			return ritorno;
		
		ElementAttr ea = new ElementAttr();
		
		if (! elements.isEmpty())
		{
			for(Element e : elements)
			{
				try
				{
					ea.setelement(e);
					if (ea.haveattr(attributo))
					{
						if(value != null)
						{
							if (ea.getattributo(attributo).startsWith(value))
								return e;
						}
						else
							return e;
					}
				}
				catch (Throwable t)
				{
				}
			}
		}
		return ritorno;
	}

	/**
	 * Returns true at the first match, using the same rules as getallelements.
	 */
	public static boolean containelement(Element elemento, String tipoelemento, String attributo, String value)
	{
		List<Element> elements = elemento.getAllElements(tipoelemento);
		
		ElementAttr ea = new ElementAttr();
		
		if (! elements.isEmpty())
		{
			for(Element e : elements)
			{
				try
				{
					ea.setelement(e);
					if (ea.haveattr(attributo))
					{
						if(value != null)
						{
							if (ea.getattributo(attributo).equals(value))
								return true;
						}
						else
							return true;
					}
				}
				catch (Throwable t)
				{
				}
			}
		}
		return false;
	}


	public static boolean containelementStartwith(Element elemento, String tipoelemento, String attributo, String value)
	{
		List<Element> elements = elemento.getAllElements(tipoelemento);
		
		ElementAttr ea = new ElementAttr();
		
		if (! elements.isEmpty())
		{
			for(Element e : elements)
			{
				try
				{
					ea.setelement(e);
					if (ea.haveattr(attributo))
					{
						if(value != null)
						{
							if (ea.getattributo(attributo).startsWith(value))
								return true;
						}
						else
							return true;
					}
				}
				catch (Throwable t)
				{
				}
			}
		}
		return false;
	}
	
	
	/**
	 * co must already have completed a request, since targethost and req are set by
	 * Connettore.elaboraentity. Line breaks and all spaces are removed first. Example: with a last
	 * request URI of /a/b/page.php and action x.php, the result is the host URI followed by
	 * /a/b/x.php.
	 */
	public static String normalizzarichiesta(Connettore co, String action) throws Throwable
	{
		
		if (action == null)
		{
			TsException e = new TsException(TsException.eErrori.NORMALIZE_ERROR);
			e.setMessage(e.getMessage() + " (action = null)");
			throw e;
		}
		
		action 	= action.replaceAll("\n","");
		action	= action.replaceAll("\r","");
		action = action.replaceAll(" ", "");
	       
		// An action beginning with http is taken as absolute and returned as is; one beginning
		// with / gets only the host prefix.
		if (! action.startsWith("http")) 
		{
			if (action.startsWith("/"))
				action = co.targethost.toURI() + action;
			else
			{
				if (co.req.getURI() == null)
				{
					TsException e = new TsException(TsException.eErrori.NORMALIZE_ERROR);
					e.setMessage(e.getMessage() + " (Uri: " + co.req.getURI() + " - Action: " + action + ")");
					throw e;
				}
				
				// If the request URI holds no "/", the action comes back without any base.
				if (co.req.getURI().toString().lastIndexOf("/") >= 0)
				{
					// An absolute request URI already includes the host, so only its directory
					// part is reused.
					if (co.req.getURI().toString().toLowerCase().startsWith("http"))
						action = co.req.getURI().toString().substring(0, co.req.getURI().toString().lastIndexOf("/")) + "/" + action;
					else
						action = co.targethost.toURI() + co.req.getURI().toString().substring(0, co.req.getURI().toString().lastIndexOf("/")) + "/" + action;
				}
			}
		}
		return action;
	}
}

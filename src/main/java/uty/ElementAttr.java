package uty;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

/**
 * Holds one element of a parsed page and reads its attributes; nome describes the element in
 * error messages.
 */
public class ElementAttr 
{
	private Element elemento = null;
	private String nome = "";

	public ElementAttr() 
	{
	}

	public ElementAttr(Element e) 
	{
		elemento = e;
	}

	/**
	 * Holds the element whose id attribute is id; ELEMENT_NOT_FOUND, naming the id, when the page
	 * has none.
	 */
	public ElementAttr(Source s, String id) throws TsException 
	{
		// The id is stored as nome before the null check, so the not-found error names the missing
		// id.
		setelement(s.getElementById(id), id);
		if (elemento == null)
			throw nontrovato();
	}

	public void setelement(Element e) 
	{
		elemento = e;
	}

	public void setelement(Element e, String innome) 
	{
		elemento = e;
		nome = innome;
	}

	public Element getelement() 
	{
		return elemento;
	}

	public boolean haveattr(String attributo) 
	{
		// Gives false, not an error, when no element is held or the element has no attribute map.
		return elemento != null && elemento.getAttributes() != null && elemento.getAttributes().get(attributo) != null;
	}

	/**
	 * The attribute's value, null when the element lacks it; ELEMENT_NOT_FOUND when no element is
	 * held.
	 */
	public String getattributo(String attributo) throws TsException 
	{
		if (elemento == null)
			throw nontrovato();
		return elemento.getAttributeValue(attributo);
	}

	/**
	 * The message carries nome, which is empty unless the id constructor or the two-argument
	 * setelement set it.
	 */
	private TsException nontrovato() 
	{
		TsException e = new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
		e.setMessage(e.getMessage(), nome);
		return e;
	}
}

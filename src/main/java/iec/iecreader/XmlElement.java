package iec.iecreader;

import java.util.Vector;

/**
 * Tree of tags; each child added through addChild is a leaf that has a tag name and text but no
 * children.
 */
public final class XmlElement
{
	// internal List of Children
	private Vector children = new Vector();
	// internal tagname
	private String tagName = "";
	// internal value
	private String text = "";
	
	/** 
	* Constructor
	*/
	public XmlElement()
	{
	}
	
	/** 
	* Constructor with a TagName
	*/
	public XmlElement(String tagName) 
	{
		this.tagName = tagName;
	}
	
	/** 
	* Constructor with TagName/Value
	*/
	private XmlElement (String tagName, String text)
	{
		this.tagName = tagName;
		this.text = text;
	}	

	/** 
	* add a child to this element
	* @param tagName the child Tags name
	* @param text the child Tags value
	*/
	public final void addChild( String tagName, String text )
	{
		this.children.addElement( new XmlElement (tagName, text ) );
	}

	/** 
	* convert the XML to XML as a String in parseable form
	* @returns the XML as a String in parseable form
	*/
	public final String toXmlString ()
	{
		// Writes the open tag, own text, children in insertion order, then the close tag, e.g. a
		// with child b "x" gives <a><b>x</b></a>.
		String sRet = "";
		
		// add the opening tag and the value
		sRet = sRet +  "<" + tagName + ">" ;
		sRet = sRet + text;

		// now recurse for children, if any
		int i = 0;
		while ( i < children.size())
		{
			// append the XML of each child with a recursive call
			sRet += ((XmlElement)children.elementAt(i)).toXmlString();
			i++;
		}
		
		// Finish off the XML
		sRet = sRet + "</" + tagName + ">" ;
		return sRet;
	}
}

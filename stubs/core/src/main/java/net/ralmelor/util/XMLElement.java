// Stand-in for the APRS server core: a small XML element written as escaped text.
package net.ralmelor.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class XMLElement
{
	private final String name;
	private final String text;
	private final Map<String,String> attributes = new LinkedHashMap<>();
	private final List<XMLElement> children = new ArrayList<>();

	private XMLElement(String name, String text)
	{
		this.name = name;
		this.text = text;
	}

	public static XMLElement createElement(String name)
	{
		return(new XMLElement(name, null));
	}

	public static XMLElement createElement(String name, String text)
	{
		return(new XMLElement(name, text));
	}

	public void setAttribute(String attrname, String value)
	{
		attributes.put(attrname, value);
	}

	public void appendChild(XMLElement child)
	{
		children.add(child);
	}

	private static String escape(String value)
	{
		return(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("<").append(name);
		attributes.forEach((attrname, value) -> sb.append(' ').append(attrname).append("=\"").append(escape(value)).append('"'));
		sb.append('>');
		if(text != null) sb.append(escape(text));
		children.forEach(sb::append);
		return(sb.append("</").append(name).append('>').toString());
	}
}

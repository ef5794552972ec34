// Stand-in for the APRS server core: a case-insensitive property map.
package net.ralmelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ciPropMap extends TreeMap<String,Object>
{
	private final static Logger classlogger = Logger.getLogger(ciPropMap.class.getName());

	public ciPropMap()
	{
		super(String.CASE_INSENSITIVE_ORDER);
	}

	/**
	 * Reads each named properties file; blank names are skipped, unreadable files logged.
	 */
	public static List<ciPropMap> readFiles(String... filenames)
	{
		List<ciPropMap> maps = new ArrayList<>();
		for(String filename : filenames)
		{
			if(filename.isBlank()) continue;
			try(InputStream is = Files.newInputStream(Paths.get(filename.trim())))
			{
				ciPropMap props = new ciPropMap();
				props.load(is);
				maps.add(props);
			}
			catch(IOException e)
			{
				classlogger.log(Level.WARNING, "Unable to read " + filename, e);
			}
		}
		return(maps);
	}

	public void load(InputStream is) throws IOException
	{
		Properties inprops = new Properties();
		inprops.load(is);
		inprops.forEach((k, v) -> put(k.toString(), v.toString()));
	}

	public String getProperty(String key)
	{
		Object value = get(key);
		if(value instanceof String[]) return(String.join(";", (String[])value));
		return(value == null ? null : value.toString());
	}

	public String getProperty(String key, String defaultValue)
	{
		String value = getProperty(key);
		return(value == null ? defaultValue : value);
	}

	private Number getNumber(String key)
	{
		Object value = get(key);
		if(value instanceof Number) return((Number)value);
		String text = getProperty(key);
		return(text == null || text.isBlank() ? null : Long.valueOf(text.trim()));
	}

	public Long getProperty(String key, Long defaultValue)
	{
		Number value = getNumber(key);
		return(value == null ? defaultValue : Long.valueOf(value.longValue()));
	}

	public Integer getProperty(String key, Integer defaultValue)
	{
		Number value = getNumber(key);
		return(value == null ? defaultValue : Integer.valueOf(value.intValue()));
	}

	public void setProperty(String key, Object value)
	{
		put(key, value);
	}

	public void setProperties(String key, String[] values)
	{
		put(key, values);
	}

	public String[] getProperties(String key)
	{
		return(getProperties(key, new String[0]));
	}

	public String[] getProperties(String key, String[] defaultValues)
	{
		Object value = get(key);
		if(value instanceof String[]) return((String[])value);
		return(value == null ? defaultValues : MiscTools.semicolonPattern.split(value.toString().trim()));
	}

	public Optional<String> getPropertiesString(String key)
	{
		return(Optional.ofNullable(getProperty(key)).filter((value) -> !value.isBlank()));
	}
}

// Stand-in for the APRS server core: keeps and logs the duplicate-check settings.
package net.ralmelor.aprssrvr;

import java.util.logging.Logger;

import net.ralmelor.util.ciPropMap;

public final class DupeProcessing
{
	private final static Logger classlogger = Logger.getLogger(DupeProcessing.class.getName());

	static ciPropMap settings;

	private DupeProcessing()
	{
	}

	public static void init(ciPropMap props)
	{
		settings = props;
		classlogger.info("Dupe processing settings " + props);
	}
}

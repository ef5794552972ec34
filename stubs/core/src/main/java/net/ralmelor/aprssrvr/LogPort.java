// Stand-in for the APRS server core: keeps and logs the settings of each log port.
package net.ralmelor.aprssrvr;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ciPropMap;

public final class LogPort
{
	private final static Logger classlogger = Logger.getLogger(LogPort.class.getName());

	static final List<ciPropMap> logPorts = new ArrayList<>();

	private LogPort()
	{
	}

	public static void createLogPorts(String files)
	{
		for(ciPropMap props : ciPropMap.readFiles(MiscTools.semicolonPattern.split(files.trim())))
		{
			logPorts.add(props);
			classlogger.info("Log port " + props);
		}
	}
}

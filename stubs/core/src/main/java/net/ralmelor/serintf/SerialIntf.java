// Stand-in for the APRS server core: serial interfaces are only logged; no device is driven.
package net.ralmelor.serintf;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ciPropMap;

public final class SerialIntf
{
	private final static Logger classlogger = Logger.getLogger(SerialIntf.class.getName());

	private SerialIntf()
	{
	}

	public static void createSerialInterface(ciPropMap props)
	{
		classlogger.log(Level.INFO, "Serial interface \"{0}\" {1} at {2}:{3}, TCPPorts {4}", new Object[] {props.getProperty("IntfName"),
				props.getProperty("Class"), props.getProperty("SerialIPAddress"), props.getProperty("SerialIPPort"), props.getProperty("TCPPorts")});
	}

	public static void createSerialInterfaces(String files)
	{
		createSerialInterfaces(MiscTools.semicolonPattern.split(files.trim()));
	}

	/**
	 * Each entry is a properties file for one interface.
	 */
	public static void createSerialInterfaces(String[] files)
	{
		ciPropMap.readFiles(files).forEach(SerialIntf::createSerialInterface);
	}
}

// Stand-in for the APRS server core: names the program that the status port reports.
package net.ralmelor.aprssrvr;

import net.ralmelor.util.LocalPackage;

public final class StatusListenerPort
{
	public static LocalPackage basePackage = LocalPackage.getPackage(StatusListenerPort.class);

	private StatusListenerPort()
	{
	}
}

// Stand-in for the APRS server core: a station call with its SSID.
package net.ralmelor.aprs;

import java.util.Locale;

public final class CallsignSSID
{
	public final String callSSID;

	private CallsignSSID(String callSSID)
	{
		this.callSSID = callSSID;
	}

	public static CallsignSSID parse(String call)
	{
		return(new CallsignSSID(call.trim().toUpperCase(Locale.US)));
	}

	@Override
	public String toString()
	{
		return(callSSID);
	}
}

// Stand-in for the APRS server core: the common base of packet infos, and the info of any
// body that no other kind parses.
package net.ralmelor.aprs;

public class PacketInfo
{
	protected final String text;

	PacketInfo(String text)
	{
		this.text = text;
	}

	@Override
	public String toString()
	{
		return(text);
	}
}

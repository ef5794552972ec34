// Stand-in for the APRS server core: an APRS packet in TNC2 form, SRC>DEST,PATH:info.
package net.ralmelor.aprs;

import java.nio.charset.StandardCharsets;

public class APRSPacket
{
	private final String header;
	private final String info;
	private final PacketInfo packetInfo;

	public APRSPacket(String tnc2)
	{
		int colon = tnc2.indexOf(':');
		if(tnc2.indexOf('>') <= 0 || colon < tnc2.indexOf('>')) throw new IllegalArgumentException("Not a TNC2 packet: " + tnc2);
		header = tnc2.substring(0, colon);
		info = tnc2.substring(colon + 1);
		packetInfo = info.length() > 10 && info.charAt(0) == ':' && info.charAt(10) == ':' ? new MessageInfo(info) : new PacketInfo(info);
	}

	@SuppressWarnings("unchecked")
	public <T extends PacketInfo> T getPacketInfo()
	{
		return((T)packetInfo);
	}

	/**
	 * Follows third-party bodies ('}') to the innermost packet; itself when there is none.
	 */
	public APRSPacket getDeepest3rdParty()
	{
		return(info.startsWith("}") ? new APRSPacket(info.substring(1)).getDeepest3rdParty() : this);
	}

	public byte[] getTNC2Bytes()
	{
		return(toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	@Override
	public String toString()
	{
		return(header + ':' + info);
	}
}

// Stand-in for the APRS server core: an internal client that sends to a destination call and
// takes messages.
package net.ralmelor.aprssrvr;

import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.aprs.MessageInfo;
import net.ralmelor.aprs.PacketInfo;
import net.ralmelor.util.ciPropMap;

public abstract class MessagingClientRcv extends InternalClientRcv
{
	public MessagingClientRcv()
	{
	}

	public MessagingClientRcv(ciPropMap props, CallsignSSID dest)
	{
		super(props);
		destCall = dest;
	}

	/**
	 * True for an ack or rej message, which needs nothing more.
	 */
	protected boolean checkAck(ClientPacket packet)
	{
		PacketInfo info = packet.getDeepest3rdParty().getPacketInfo();
		return(info instanceof MessageInfo && ((MessageInfo)info).msginfo.toString().matches("(?s)(ack|rej).*"));
	}
}

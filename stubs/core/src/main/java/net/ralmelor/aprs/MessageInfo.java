// Stand-in for the APRS server core: a message body, ":ADDRESSEE:text{number".
package net.ralmelor.aprs;

public class MessageInfo extends PacketInfo
{
	public final String addressee;

	/**
	 * An APRSQueryInfo for a query text, else the text without its message number.
	 */
	public final Object msginfo;

	MessageInfo(String info)
	{
		super(info);
		addressee = info.substring(1, 10).trim();
		String msgtext = info.substring(11);
		if(msgtext.lastIndexOf('{') >= 0) msgtext = msgtext.substring(0, msgtext.lastIndexOf('{'));
		msginfo = msgtext.startsWith("?APRS") && msgtext.length() > 5 ? new APRSQueryInfo(msgtext.charAt(5)) : msgtext;
	}

	public static final class APRSQueryInfo
	{
		public final char query;

		private APRSQueryInfo(char query)
		{
			this.query = query;
		}
	}
}

// Stand-in for the APRS server core: a client of the server, and the one hub that every
// packet a client sends passes through to all other clients.
package net.ralmelor.aprssrvr;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.aprs.APRSPacket;
import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.aprs.MessageInfo;
import net.ralmelor.aprs.PacketInfo;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;

public abstract class ClientRcv implements Runnable
{
	private final static Logger classlogger = Logger.getLogger(ClientRcv.class.getName());

	final static Set<ClientRcv> clients = new CopyOnWriteArraySet<>();

	protected final ciPropMap portProps;
	protected final CallsignSSID stationCall;
	protected ClientXmt xmtThread;
	protected final ExecutorService subthreads = MiscTools.threadPerTaskExecSvc;
	private final AtomicLong packets = new AtomicLong();

	public ClientRcv()
	{
		this(new ciPropMap());
	}

	public ClientRcv(ciPropMap props)
	{
		portProps = props;
		stationCall = props.containsKey("stationCall") ? CallsignSSID.parse(props.getProperty("stationCall")) : null;
	}

	public abstract String getLogText();

	/**
	 * Joins the hub and starts the transmit thread, if any.
	 */
	void start()
	{
		clients.add(this);
		if(xmtThread != null) MiscTools.threadPerTaskExecSvc.execute(xmtThread);
	}

	void stop()
	{
		clients.remove(this);
		if(xmtThread != null) xmtThread.outqueue.clear();
	}

	/**
	 * Logs the packet and offers it to every other client.
	 */
	void sendToHub(ClientPacket packet)
	{
		classlogger.log(Level.INFO, packet.toString());
		packets.incrementAndGet();
		for(ClientRcv client : clients)
			if(client != this && client.xmtThread != null && client.xmtThread.sendPacketToClient(packet)) client.xmtThread.outqueue.offer(packet);
	}

	public XMLElement getStatus(boolean detailed)
	{
		XMLElement retxml = XMLElement.createElement("client");
		retxml.setAttribute("name", getLogText());
		retxml.setAttribute("packets", Long.toString(packets.get()));
		return(retxml);
	}

	/**
	 * False for a message addressed to another station.
	 */
	protected boolean passPacketToClient(ClientPacket packet)
	{
		PacketInfo info = packet.getPacketInfo();
		return(!(info instanceof MessageInfo) || stationCall != null && ((MessageInfo)info).addressee.equalsIgnoreCase(stationCall.callSSID));
	}

	protected void updateXmtdTotals(int bytes, boolean counted, boolean sent)
	{
		packets.incrementAndGet();
	}

	public final class ClientPacket extends APRSPacket
	{
		public ClientPacket(String tnc2)
		{
			super(tnc2);
		}

		public ClientRcv getClientRcv()
		{
			return(ClientRcv.this);
		}
	}

	public static final class PacketQueue extends LinkedBlockingQueue<ClientPacket>
	{
		private volatile boolean enabled;
		private volatile boolean cleared;

		public void enable()
		{
			enabled = true;
		}

		public boolean isCleared()
		{
			return(cleared);
		}

		@Override
		public boolean offer(ClientPacket packet)
		{
			return(enabled && super.offer(packet));
		}

		@Override
		public void clear()
		{
			cleared = true;
			super.clear();
		}
	}

	public abstract static class ClientXmt implements Runnable
	{
		protected final ClientRcv client;
		protected final PacketQueue outqueue = new PacketQueue();

		public ClientXmt(ClientRcv client)
		{
			this.client = client;
		}

		/**
		 * Waits briefly for a packet; null when nothing came.
		 */
		protected ClientPacket GetPacket()
		{
			try
			{
				return(outqueue.poll(1, TimeUnit.SECONDS));
			}
			catch(InterruptedException e)
			{
				return(null);
			}
		}

		/**
		 * Decides whether the packet is queued for this client.
		 */
		protected abstract boolean sendPacketToClient(ClientPacket packetOut);
	}
}

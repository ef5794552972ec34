// Stand-in for the APRS server core: a client on a TCP connection. Lines it sends go to the
// hub (login and '#' lines skipped); with FullFeed it gets every hub packet as a line.
package net.ralmelor.aprssrvr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.util.ciPropMap;

final class SocketClient extends ClientRcv
{
	private final static Logger classlogger = Logger.getLogger(SocketClient.class.getName());

	private final Socket socket;
	private final boolean fullFeed;

	SocketClient(ciPropMap props, Socket socket)
	{
		super(props);
		this.socket = socket;
		fullFeed = Boolean.parseBoolean(props.getProperty("FullFeed"));
		xmtThread = new SocketXmt();
	}

	@Override
	public String getLogText()
	{
		return("TCP " + socket.getRemoteSocketAddress());
	}

	@Override
	public void run()
	{
		try(BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1)))
		{
			String line;
			while((line = in.readLine()) != null)
			{
				if(line.isBlank() || line.startsWith("#") || line.regionMatches(true, 0, "user ", 0, 5)) continue;
				try
				{
					sendToHub(new ClientPacket(line));
				}
				catch(IllegalArgumentException e)
				{
					classlogger.log(Level.FINE, line, e);
				}
			}
		}
		catch(IOException e)
		{
			classlogger.log(Level.FINE, getLogText(), e);
		}
		stop();
		try
		{
			socket.close();
		}
		catch(IOException e)
		{
		}
	}

	private final class SocketXmt extends ClientXmt
	{
		private SocketXmt()
		{
			super(SocketClient.this);
			outqueue.enable();
		}

		@Override
		protected boolean sendPacketToClient(ClientPacket packetOut)
		{
			return(fullFeed);
		}

		@Override
		public void run()
		{
			try
			{
				OutputStream out = socket.getOutputStream();
				while(!outqueue.isCleared())
				{
					ClientPacket packet = GetPacket();
					if(packet == null) continue;
					out.write((packet + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					updateXmtdTotals(packet.getTNC2Bytes().length, true, true);
				}
			}
			catch(IOException e)
			{
				classlogger.log(Level.FINE, getLogText(), e);
			}
		}
	}
}

// Stand-in for the APRS server core: listening ports. PortType TCP makes each connection a
// client; PortType Status answers each connection with the XML status of every client.
package net.ralmelor.aprssrvr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.util.MiscTools;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;

public final class PortListener implements Runnable
{
	private final static Logger classlogger = Logger.getLogger(PortListener.class.getName());

	private final ciPropMap props;
	private final ServerSocket serverSocket;

	private PortListener(ciPropMap props, ServerSocket serverSocket)
	{
		this.props = props;
		this.serverSocket = serverSocket;
	}

	public static void createListeners(String files)
	{
		ciPropMap.readFiles(MiscTools.semicolonPattern.split(files.trim())).forEach(PortListener::createListener);
	}

	public static void createListener(ciPropMap props)
	{
		String address = props.getProperty("NICAddress", "").trim();
		int port = Integer.parseInt(props.getProperty("NICPort").trim());
		try
		{
			ServerSocket serverSocket = new ServerSocket();
			serverSocket.bind(address.isEmpty() ? new InetSocketAddress(port) : new InetSocketAddress(address, port));
			classlogger.log(Level.INFO, "{0} port listening on {1}", new Object[] {props.getProperty("PortType"), serverSocket.getLocalSocketAddress()});
			MiscTools.threadPerTaskExecSvc.execute(new PortListener(props, serverSocket));
		}
		catch(IOException e)
		{
			classlogger.log(Level.SEVERE, "Unable to listen on " + address + ':' + port, e);
		}
	}

	@Override
	public void run()
	{
		boolean status = "Status".equalsIgnoreCase(props.getProperty("PortType", "").trim());
		while(true)
		{
			try
			{
				Socket socket = serverSocket.accept();
				if(status) MiscTools.threadPerTaskExecSvc.execute(() -> sendStatus(socket));
				else
				{
					SocketClient client = new SocketClient(props, socket);
					client.start();
					MiscTools.threadPerTaskExecSvc.execute(client);
				}
			}
			catch(IOException e)
			{
				classlogger.log(Level.WARNING, "Accept failed", e);
			}
		}
	}

	private static void sendStatus(Socket socket)
	{
		try(socket)
		{
			socket.setSoTimeout(2000);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String line;
			while((line = in.readLine()) != null && !line.isEmpty());	// the request is not looked at
			XMLElement root = XMLElement.createElement("status");
			root.setAttribute("name", StatusListenerPort.basePackage.getImplementationTitle());
			root.setAttribute("version", StatusListenerPort.basePackage.getImplementationVersion());
			ClientRcv.clients.forEach((client) -> root.appendChild(client.getStatus(true)));
			socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\n\r\n<?xml version=\"1.0\"?>\r\n" + root + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		catch(IOException e)
		{
			classlogger.log(Level.FINE, "Status request failed", e);
		}
	}
}

// Stand-in for the APRS server core: connects to the first UpstreamServers entry that answers,
// retrying every 30 s; the connection is a full-feed client.
package net.ralmelor.aprssrvr;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ciPropMap;

public final class UpstreamDialer implements Runnable
{
	private final static Logger classlogger = Logger.getLogger(UpstreamDialer.class.getName());

	private final ciPropMap props;

	public UpstreamDialer(ciPropMap props)
	{
		this.props = props;
		props.setProperty("FullFeed", Boolean.TRUE);
		MiscTools.threadPerTaskExecSvc.execute(this);
	}

	/**
	 * One dialer for each properties file.
	 */
	public static void createUpstreamDialers(String[] files, boolean bidirectional)
	{
		ciPropMap.readFiles(files).forEach(UpstreamDialer::new);
	}

	@Override
	public void run()
	{
		while(true)
		{
			for(String server : props.getProperties("UpstreamServers"))
			{
				if(server.isBlank()) continue;
				try(Socket socket = new Socket())
				{
					socket.connect(new InetSocketAddress(server.substring(0, server.lastIndexOf(':')), Integer.parseInt(server.substring(server.lastIndexOf(':') + 1))), 10000);
					classlogger.log(Level.INFO, "Connected to upstream server {0}", server);
					SocketClient client = new SocketClient(props, socket);
					client.start();
					client.run();
				}
				catch(IOException | RuntimeException e)
				{
					classlogger.log(Level.WARNING, "Upstream server {0} failed: {1}", new Object[] {server, e.toString()});
				}
			}
			try
			{
				TimeUnit.SECONDS.sleep(30);
			}
			catch(InterruptedException e)
			{
				return;
			}
		}
	}
}

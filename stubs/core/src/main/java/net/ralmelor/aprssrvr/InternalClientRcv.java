// Stand-in for the APRS server core: clients that run inside the server, found as services.
package net.ralmelor.aprssrvr;

import java.util.Arrays;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicStampedReference;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.util.AddonClassLoader;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ciPropMap;

public abstract class InternalClientRcv extends ClientRcv
{
	private final static Logger classlogger = Logger.getLogger(InternalClientRcv.class.getName());

	protected CallsignSSID destCall = CallsignSSID.parse("APRS");
	protected String internalClientLogin;

	public InternalClientRcv()
	{
	}

	public InternalClientRcv(ciPropMap props)
	{
		super(props);
	}

	/**
	 * Asks each provider for a client for these properties and starts the first one given.
	 */
	public static InternalClientRcv createInternalClient(ciPropMap props)
	{
		for(InternalClientRcv provider : ServiceLoader.load(InternalClientRcv.class, AddonClassLoader.getClassLoader()))
		{
			InternalClientRcv client = provider.getInternalClient(props);
			if(client != null)
			{
				client.start();
				MiscTools.threadPerTaskExecSvc.execute(client);
				classlogger.log(Level.INFO, "Started internal client {0}", client.getLogText());
				return(client);
			}
		}
		classlogger.log(Level.WARNING, "No internal client for ClientType {0}", props.getProperty("ClientType"));
		return(null);
	}

	public static void createInternalClients(String files)
	{
		createInternalClients(MiscTools.semicolonPattern.split(files.trim()));
	}

	/**
	 * Each entry is a properties file for one client.
	 */
	public static void createInternalClients(String[] files)
	{
		ciPropMap.readFiles(files).forEach(InternalClientRcv::createInternalClient);
	}

	/**
	 * This provider's client for the properties, or null when they are not for it.
	 */
	protected abstract InternalClientRcv getInternalClient(ciPropMap props);

	/**
	 * True when the Class property names this provider's class.
	 */
	protected boolean loadHelper(ciPropMap props)
	{
		return(getClass().getName().equals(props.getProperty("Class", "").trim()));
	}

	protected static Set<String> createClientTypeSet(String... types)
	{
		Set<String> typeset = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		typeset.addAll(Arrays.asList(types));
		return(typeset);
	}

	protected void setInternalClientLogin(String login)
	{
		internalClientLogin = login;
	}

	/**
	 * Sends its info from the client through the hub, once or on a schedule.
	 */
	public static class SendPacketTask<T> implements Runnable
	{
		private final InternalClientRcv client;
		protected final AtomicStampedReference<T> pi;
		private volatile ScheduledFuture<?> future;

		public SendPacketTask(InternalClientRcv client, T info)
		{
			this.client = client;
			pi = new AtomicStampedReference<>(info, 0);
		}

		public void schedule(Function<Runnable, ScheduledFuture<?>> scheduler)
		{
			future = scheduler.apply(this);
		}

		/**
		 * True when it cancelled a scheduled run.
		 */
		public boolean cancel()
		{
			ScheduledFuture<?> scheduled = future;
			return(scheduled != null && scheduled.cancel(false));
		}

		@Override
		public void run()
		{
			client.sendToHub(client.new ClientPacket(client.stationCall + ">" + client.destCall + ':' + pi.getReference()));
		}
	}
}

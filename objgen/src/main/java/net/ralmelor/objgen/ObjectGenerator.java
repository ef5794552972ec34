/*
 * Generates APRS objects as an internal client. Each ObjectWrapper holds one object's properties
 * and, once registered in liveObjects, is sent by its own fixed-delay task on the shared
 * scheduler. Objects come from putObject or from property files named in the ObjectFile list,
 * which ObjectFileTask loads after a delay and then watches for changes. Killing an object swaps
 * its live wrapper for a kill copy, which sends the object as not live a few times and is then
 * removed from liveObjects. ObjectGeneratorXmt takes message packets passed to this client and
 * answers an APRS object query by resending every live object.
 */
package net.ralmelor.objgen;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.ralmelor.aprs.APRSPacket;
import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.aprs.MessageInfo;
import net.ralmelor.aprs.ObjectItemInfo;
import net.ralmelor.aprssrvr.ClientRcv;
import net.ralmelor.aprssrvr.InternalClientRcv;
import net.ralmelor.aprssrvr.MessagingClientRcv;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.XMLElement;
import net.ralmelor.util.ciPropMap;

/**
 *
 * ObjectGenerator is an {@code InternalClientRcv} which generates APRS
 * objects. Objects are created through {@link #putObject(String, ciPropMap)}
 * or from the object property files listed in the file named by the
 * {@code ObjectFile} property, and are sent periodically until they are
 * killed or expire. An APRS object query ('O') sent to this client resends
 * all live objects.
 *
 * A typical properties file which defines this internal object feed instance:
 *
 * <code>
 *
 * ClientType = object
 *
 * ObjectFile = objects.properties
 *
 * SendInterval = 20
 *
 * </code>
 */
public final class ObjectGenerator extends MessagingClientRcv
{
	private final static Logger classlogger = Logger.getLogger(ObjectGenerator.class.getName());

	/**
	 * Default send interval in minutes, used when an object has no SendInterval property of its
	 * own.
	 */
	final private long xmtinterval;

	/**
	 * Writes the feed settings into the caller's map and returns that same map, so it can run
	 * inside the super() argument before the superclass reads the properties.
	 */
	static private ciPropMap setProps(ciPropMap props)
	{
		props.setProperty("FullFeed", Boolean.valueOf(false));
		props.setProperty("ServerAdjuncts", Boolean.valueOf(false));
		props.remove("ServerCommand");
		props.setProperty("MessageHoldTime", Long.valueOf(-1L));
		props.setProperty("LastHeardTime", Long.valueOf(-1L));
		return(props);
	}

	public ObjectGenerator()	// no-arg constructor for service loading
	{
		xmtinterval = 0L;
	}

	/**
	 * Maps each object to its current wrapper, which is either the live wrapper or the kill copy
	 * that replaced it. Keys match through compareTo, so a later wrapper for equal object info
	 * takes over the earlier entry.
	 */
	final private ConcurrentSkipListMap<ObjectWrapper,ObjectWrapper> liveObjects = new ConcurrentSkipListMap<>();

	private ObjectGenerator(ciPropMap props)
	{
		super(setProps(props), CallsignSSID.parse(MiscTools.createDestAddress(ObjectGenerator.class, "IO")));
		// SendInterval is read in minutes, so the default of 20 gives objects a 1200-second
		// repeat.
		xmtinterval = props.getProperty("SendInterval", Long.valueOf(20L));
		xmtThread = new ObjectGeneratorXmt();
		setInternalClientLogin(null);
		// The list is loaded on a subthread because ObjectFileTask sleeps first and then blocks
		// while watching the directory.
		if (props.containsKey("ObjectFile"))
			subthreads.execute(new ObjectFileTask());
	}

	@Override
	public XMLElement getStatus(boolean detailed)
	{
		XMLElement retxml = super.getStatus(detailed);
		if (detailed)
		{
			XMLElement txml = XMLElement.createElement("objects");
			// The total counts every entry, kill copies included, while only live objects are
			// listed as children, so it can exceed the number of object elements.
			txml.setAttribute("total", Integer.toString(liveObjects.size()));
			liveObjects.forEach((ow, active_ow) -> {
				if (active_ow.isLive()) txml.appendChild(XMLElement.createElement("object", ow.getObjectName())); });
			retxml.appendChild(txml);
		}
		return(retxml);
	}

	@Override
	public String getLogText()
	{
		return("ObjGen " + stationCall.callSSID);
	}

	@Override
	public void run() {} // objects are sent by their own scheduled tasks

	private void killObject(ObjectWrapper ow)
	{
		// Only a live entry is replaced by a kill copy. An entry already being killed is left
		// alone, so repeated kills start one kill copy, and absent objects are ignored.
		// The live entry's own schedule is cancelled, so only the kill copy sends.
		liveObjects.computeIfPresent(ow, (kow, oldow) -> {
			if(oldow.isLive()) { oldow.cancel(); return(new ObjectWrapper(oldow)); }
			return(oldow); });
	}

	/**
	 * Creates an object from the given properties and schedules it for
	 * sending if it is live and not expired.
	 *
	 * @param objname object name
	 * @param objprops object properties
	 * @return the new object wrapper
	 */
	public ObjectWrapper putObject(String objname, ciPropMap objprops)
	{
		// The constructor registers and schedules the object; a non-live or already expired
		// definition instead kills any live object that compares equal to it.
		return(new ObjectWrapper(objname, objprops));
	}

	public final class ObjectWrapper extends InternalClientRcv.SendPacketTask<ObjectItemInfo> implements Comparable<ObjectWrapper>
	{
		/**
		 * Accumulated properties. update merges new values into this map, so keys missing from a
		 * later update keep their old values.
		 */
		final private ciPropMap objprops = new ciPropMap();
		/**
		 * Stays at -1 on live wrappers; a kill copy counts its sends upward from 0 in run.
		 */
		private int killtimes = -1;
		final private Path objectFile;
		/**
		 * Written by the constructors and update on the caller's thread and read by run on the
		 * scheduler thread; Instant.MAX means no expiry.
		 */
		private volatile Instant expiretime = Instant.MAX;

		public String getObjectName()
		{
			return(pi.getReference().objectName);
		}

		/**
		 * Ordering, equality and hash all delegate to the current ObjectItemInfo, so wrappers
		 * holding equal object info act as the same key in liveObjects.
		 */
		@Override
		public int compareTo(ObjectWrapper o)
		{
			return(pi.getReference().compareTo(o.pi.getReference()));
		}

		@Override
		public int hashCode()
		{
			return(pi.getReference().hashCode());
		}

		@Override
		public boolean equals(Object obj)
		{
			return(obj instanceof ObjectWrapper &&
					pi.getReference().equals(((ObjectWrapper)obj).pi.getReference()));
		}

		@Override
		public String toString()
		{
			return(getObjectName());
		}

		private ObjectWrapper(String objectname, ciPropMap objprops)
		{
			super(ObjectGenerator.this, new ObjectItemInfo(objectname, objprops));
			this.objprops.putAll(objprops);
			objectFile = null;
			if(pi.getReference().isLive)
			{
				expiretime = getExpireTime();
				if (expiretime.isAfter(Instant.now()))
				{
					// If an equal object is already registered, its schedule is cancelled and this
					// wrapper replaces it, so only one task sends each object.
					ObjectWrapper ow = liveObjects.merge(this, this, (oldow, newow) -> { oldow.cancel(); return(newow); });
					// Delay is an initial delay in seconds, while SendInterval is in minutes and
					// is converted. For example, Delay 30 with SendInterval 10 sends first after
					// 30 s and then every 600 s.
					ow.schedule((task) -> MiscTools.scheduledTasks.scheduleWithFixedDelay(task,
							objprops.getProperty("Delay", Long.valueOf(0L)),
							TimeUnit.MINUTES.toSeconds(objprops.getProperty("SendInterval", Long.valueOf(xmtinterval))),
							TimeUnit.SECONDS));
				} else ObjectGenerator.this.killObject(this);
			} else ObjectGenerator.this.killObject(this);
		}

		private ObjectWrapper(String objectname, Path objFile)
		{
			super(ObjectGenerator.this, new ObjectItemInfo(objectname, new ciPropMap()));
			objectFile = objFile;
			try(InputStream ofis = Files.newInputStream(objectFile))
			{
				objprops.load(ofis);
			}
			catch(Exception e)
			{
				// A read failure discards any partly loaded properties, so it is handled like an
				// empty file.
				objprops.clear();
			}
			if (objprops.isEmpty())
			{
				classlogger.log(Level.WARNING, "Object file {0} not found or empty", objFile.toString());
				// Kills a registered live object whose name equals this name, with or without
				// surrounding spaces, and leaves this wrapper unregistered.
				liveObjects.values().stream().filter((kow) -> (kow.getObjectName().equals(objectname) || kow.getObjectName().trim().equals(objectname))).findAny().ifPresent(ObjectWrapper::kill);
				return;
			}
			pi.set(new ObjectItemInfo(objectname, objprops), 0);

			// A file without a valid position kills any registered object equal to this one
			// instead of sending it.
			if(!pi.getReference().getPositInfo().GeoLocation.isValid())
			{
				classlogger.log(Level.WARNING, "Object file {0} has invalid position", objFile.toString());
				ObjectGenerator.this.killObject(this);
				return;
			}

			if(pi.getReference().isLive)
			{
				expiretime = getExpireTime();
				if (expiretime.isAfter(Instant.now()))
				{
					// Registration and scheduling work the same way as in the property-map
					// constructor.
					ObjectWrapper ow = liveObjects.merge(this, this, (oldow, newow) -> { oldow.cancel(); return(newow); });
					ow.schedule((task) -> MiscTools.scheduledTasks.scheduleWithFixedDelay(task,
							objprops.getProperty("Delay", Long.valueOf(0L)),
							TimeUnit.MINUTES.toSeconds(objprops.getProperty("SendInterval", Long.valueOf(xmtinterval))),
							TimeUnit.SECONDS));
				} else
				{	classlogger.log(Level.INFO, "Object \"{0}\" already expired", objectname);
					ObjectGenerator.this.killObject(this);
				}
			} else ObjectGenerator.this.killObject(this);
		}

		// kill copy: sends the object as no longer live once a minute
		private ObjectWrapper(ObjectWrapper killobject)
		{
			// Reuses the killed wrapper's object info and properties, so the kill copy matches the
			// same liveObjects key.
			super(ObjectGenerator.this, killobject.pi.getReference());
			objprops.putAll(killobject.objprops);
			objectFile = null;
			pi.getReference().isLive = false;
			killtimes = 0;
			// Sends at once and then every minute; run removes the copy after four sends.
			schedule((task) -> MiscTools.scheduledTasks.scheduleWithFixedDelay(task, 0L, 1L, TimeUnit.MINUTES));
		}

		private Instant getExpireTime()
		{
			String strdate = objprops.getProperty("Expires");
			if(strdate == null) return(Instant.MAX);
			try
			{
			// Date.parse returns epoch milliseconds; strings without a zone are read in the JVM's
			// local time zone.
			long ldate = Date.parse(strdate);
			OffsetDateTime tdate = Instant.ofEpochMilli(ldate).atOffset(ZoneOffset.UTC);
			// A result in 1970 UTC is taken as a time of day only and moved to today's UTC date.
			// For example, 45,000,000 ms is 12:30:00 UTC on 1 January 1970, which becomes 12:30
			// UTC today.
			if (tdate.getYear() == 1970)
			{	ldate = Instant.from(LocalTime.from(tdate).atDate(LocalDate.now(ZoneOffset.UTC)).atOffset(ZoneOffset.UTC)).toEpochMilli();
			}
			return(Instant.ofEpochMilli(ldate));}
			catch (Exception e)
			{
				// An unparsable date is logged under the object name and treated as no expiry.
				classlogger.log(Level.WARNING, getObjectName(), e);
				return(Instant.MAX);
			}
		}

		public boolean isLive()
		{
			return(pi.getReference().isLive);
		}

		public void kill()
		{
			// Goes ahead only for a live object whose cancel() returns true; killObject then swaps
			// in the kill copy.
			if(isLive() && cancel()) ObjectGenerator.this.killObject(this);
		}

		public void update(ciPropMap newprops)
		{
			if (isLive())
			{
				// New values are merged before the checks, so they stay merged even when the
				// update makes the object non-live or expired.
				objprops.putAll(newprops);
				ObjectItemInfo tobjinfo = new ObjectItemInfo(getObjectName(), objprops);
				if (tobjinfo.isLive)
				{
					expiretime = getExpireTime();
					// An expired update kills the object instead of storing the new info.
					if (expiretime.isBefore(Instant.now()))
					{
						kill();
					}
					else pi.set(tobjinfo, 0);
				}
				else kill();
			}
		}

		public void sendObject()
		{
			// Sends at once through the base task, skipping run's expiration check and kill
			// counting.
			super.run();
		}

		@Override
		public void run()
		{
			if(isLive())	// must check expiration here also
			{
				// An expired live object is killed on its next scheduled run and is not sent.
				if (expiretime.isBefore(Instant.now()))
				{	kill();
					return;
				}
			}
			else	// if no longer live, remove from list when killtimes >= 4
			{	if(killtimes >= 4)
				{	liveObjects.remove(this);
					cancel();
					return;
				}
				else killtimes++;
			}
			super.run();
		}
	}

	/**
	 * Loads the objects listed in the object file and watches its directory
	 * for changes to the list and to the object files.
	 */
	private class ObjectFileTask implements Runnable
	{
		/**
		 * Keys are the paths exactly as written in the list file; only this task's thread reads or
		 * changes the map.
		 */
		final private Map<Path, ObjectWrapper> objfilewrappers = new HashMap<>();
		final private Path objfile;

		private ObjectFileTask()
		{
			objfile = MiscTools.getPath(ObjectGenerator.this.portProps.getProperty("ObjectFile"));
		}

		/**
		 * Reads the list with object names as trimmed keys and paths, relative to the list file's
		 * directory, as values. A read error is logged and gives an empty map.
		 */
		private Map<String,Path> getObjectsFile()
		{
			Properties inprops = new Properties();
			try(InputStream fr = Files.newInputStream(objfile))
			{
				inprops.load(fr);
			}
			catch (Exception e)
			{
				classlogger.log(Level.WARNING, "Error reading " + objfile, e);
			}
			return(inprops.entrySet().stream().collect(
					Collectors.toMap((ent) -> ent.getKey().toString().trim(), (ent) -> Paths.get(ent.getValue().toString())))
			);
		}

		@Override
		public void run()
		{
			// Waits 25 seconds before loading; an interrupt only ends the wait early.
			try { TimeUnit.SECONDS.sleep(25); } catch (InterruptedException e) { }
			if(Files.exists(objfile))
				getObjectsFile().forEach((objname, objpath) -> {
					objfilewrappers.put(objpath,
							new ObjectWrapper(objname, objfile.getParent().resolve(objpath)));
				});
			try(WatchService watcher = FileSystems.getDefault().newWatchService())
			{
				// Only the list file's directory is watched, so object files are recognised only
				// by file name within it.
				objfile.getParent().register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
				WatchKey wkey;
				do
				{
					wkey = watcher.take();
					for (WatchEvent<?> event : wkey.pollEvents())
					{
						WatchEvent.Kind<?> kind = event.kind();
						if (kind == StandardWatchEventKinds.OVERFLOW)
						{
							classlogger.warning("Overflow WatchEvent watching for objects properties file change");
							continue;
						}
						// Event contexts are file names relative to the watched directory, so they
						// compare directly with the list file's name.
						if (objfile.getFileName().equals(event.context()))
						{
							if (kind == StandardWatchEventKinds.ENTRY_DELETE)
							{
								// Deleting the list kills every live object in liveObjects,
								// including ones created through putObject, and forgets all file
								// wrappers.
								liveObjects.forEach((kow, vow) -> vow.kill());
								objfilewrappers.clear();
								continue;
							}
							Map<String, Path> objsfile = getObjectsFile();
							// Objects whose names are no longer in the list are killed and
							// dropped.
							Iterator<ObjectWrapper> it = objfilewrappers.values().iterator();
							while (it.hasNext())
							{
								ObjectWrapper ow = it.next();
								if (!objsfile.containsKey(ow.getObjectName().trim()))
								{
									killObject(ow);
									it.remove();
								}
							}
							// For a listed name on a new path, any old mapping under the same name
							// is dropped without being killed; the new wrapper takes its place in
							// liveObjects when their object info compares equal. A name on an
							// unchanged path keeps its wrapper, because edits to its content
							// arrive as events on the object file itself.
							objsfile.forEach((objname, objpath) -> {
								if (!objfilewrappers.containsKey(objpath))
									objfilewrappers.entrySet().stream().filter(ent -> ent.getValue().getObjectName().trim().equals(objname)).findAny().ifPresent((found) -> {
										objfilewrappers.remove(found.getKey());
										});
								objfilewrappers.computeIfAbsent(objpath, objpath1 -> { return(new ObjectWrapper(objname, objfile.getParent().resolve(objpath1))); });});
						}
						else objfilewrappers.entrySet().stream().filter((entry) -> (entry.getKey().getFileName().equals(event.context()))).findAny().ifPresent((oentry) -> {
							// Deleting an object file kills its object, creating it builds and
							// registers a fresh wrapper, and modifying it rereads the file and
							// merges the result through update.
							if (kind == StandardWatchEventKinds.ENTRY_DELETE) ObjectGenerator.this.killObject(oentry.getValue());
							else if (kind == StandardWatchEventKinds.ENTRY_CREATE)
							{	objfilewrappers.put(oentry.getKey(),
									new ObjectWrapper(oentry.getValue().getObjectName(), objfile.getParent().resolve(oentry.getKey())));
							}
							else
							{
								ciPropMap tprops = new ciPropMap();
								// On an IOException, tprops keeps whatever was read before the
								// error, and update still merges and rechecks that.
								try(InputStream is = Files.newInputStream(oentry.getValue().objectFile))
								{
									tprops.load(is);
								} catch (IOException ex) {}
								oentry.getValue().update(tprops);
							}
						});
					}
				}
				while (wkey.reset());
				// Reached when reset() returns false because the key is no longer valid, for
				// example after the directory is removed.
				classlogger.severe("Object file watcher key is no longer registered");
			}
			catch (Exception e)
			{
				classlogger.log(Level.SEVERE, "Error registering object file directory for listening", e);
			}
		}
	}

	private final static Set<String> types = createClientTypeSet("object", "objects");

	@Override
	protected InternalClientRcv getInternalClient(ciPropMap props)
	{
		// For any other ClientType, a generator is built only if loadHelper(props) returns true;
		// otherwise null is returned.
		if(!types.contains(props.getProperty("ClientType", "")))
		{
			if(!loadHelper(props)) return(null);
		}
		return(new ObjectGenerator(props));
	}

	/**
	 * Handles messages sent to the generator and resends all live objects
	 * on an APRS object query.
	 */
	private class ObjectGeneratorXmt extends ClientRcv.ClientXmt
	{
		private ObjectGeneratorXmt()
		{
			super(ObjectGenerator.this);
		}

		@Override
		protected boolean sendPacketToClient(ClientPacket packetOut)
		{
			// Accepts only message packets that did not come from this generator and that
			// passPacketToClient allows.
			return(!ObjectGenerator.this.equals(packetOut.getClientRcv()) && passPacketToClient(packetOut) &&
					packetOut.getPacketInfo() instanceof MessageInfo);
		}

		@Override
		public void run()
		{
			outqueue.enable();
			while(true)
			{
				ClientPacket packet = GetPacket();
				// A cleared queue ends this transmit thread.
				if(outqueue.isCleared()) return;
				// An empty poll yields and retries instead of blocking.
				if(packet == null)
				{
					Thread.yield();
					continue;
				}
				updateXmtdTotals(packet.getTNC2Bytes().length, true, true);
				// Packets that checkAck handles go no further.
				if(checkAck(packet)) continue;
				// The query is read from the innermost third-party packet.
				APRSPacket thirdpack = packet.getDeepest3rdParty();
				MessageInfo msg = thirdpack.getPacketInfo();
				// An 'O' query resends each live object at once through sendObject; kill copies
				// are skipped.
				if(msg.msginfo instanceof MessageInfo.APRSQueryInfo && ((MessageInfo.APRSQueryInfo)msg.msginfo).query == 'O')
				{	liveObjects.forEach((kow, vow) -> { if (vow.isLive()) vow.sendObject(); });
				}
			}
		}
	}
}

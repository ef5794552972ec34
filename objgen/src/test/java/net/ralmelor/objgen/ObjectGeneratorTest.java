/*
 * Starts a full-feed TCP listener and a status listener once inside this JVM, keeps one feed
 * connection for all tests, and creates object generators through the same provider lookup the
 * server uses. Each test uses its own station call, N0CALL-8 through N0CALL-14, so skipping other
 * stations' lines on the shared feed isolates its packets even though generators from earlier
 * tests keep running. Objects are checked as feed lines and as the XML the status port serves.
 */
package net.ralmelor.objgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.ralmelor.aprssrvr.InternalClientRcv;
import net.ralmelor.aprssrvr.PortListener;
import net.ralmelor.util.ciPropMap;

/**
 * Generators are created as the server creates them, and watched through a full-feed port and
 * the status port.
 */
class ObjectGeneratorTest
{
	private final static InetAddress loopback = InetAddress.getLoopbackAddress();
	/**
	 * Body of each object file in the folder test: a fixed position with Delay 0, so there is no
	 * wait before the first send.
	 */
	private final static String posit = "Latitude = 40.5\nLongitude = -74.25\nSymbol = /r\nDelay = 0\n";
	private static int statusPort;
	private static BufferedReader feed;
	private static OutputStream feedOut;

	@TempDir
	Path dir;

	/**
	 * Arguments are key, value pairs; an odd count throws when the last key has no value.
	 */
	private static ciPropMap props(String... keyvalues)
	{
		ciPropMap props = new ciPropMap();
		for(int i = 0; i < keyvalues.length; i += 2) props.setProperty(keyvalues[i], keyvalues[i + 1]);
		return(props);
	}

	private static int listen(String... keyvalues) throws IOException
	{
		ciPropMap props = props(keyvalues);
		// Port 0 gives a free port, which is released before the listener binds it.
		try(ServerSocket ss = new ServerSocket(0, 1, loopback))
		{
			props.setProperty("NICPort", Integer.toString(ss.getLocalPort()));
		}
		props.setProperty("NICAddress", "127.0.0.1");
		// The listener is expected to take its port from NICPort, which is read back as the return
		// value.
		PortListener.createListener(props);
		return(Integer.parseInt(props.getProperty("NICPort")));
	}

	private static String status() throws IOException
	{
		try(Socket socket = new Socket(loopback, statusPort))
		{
			socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			return(new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@BeforeAll
	static void startPorts() throws Exception
	{
		Socket socket = new Socket(loopback, listen("PortType", "TCP", "FullFeed", "true"));
		statusPort = listen("PortType", "Status");
		// Forty-second timeout, so a line that never comes fails readLine with an exception.
		socket.setSoTimeout(40000);
		feed = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		feedOut = socket.getOutputStream();
		while(!status().contains("TCP /127.0.0.1")) TimeUnit.MILLISECONDS.sleep(50);
	}

	/**
	 * ClientType objects picks ObjectGenerator among the providers; the cast fails if another
	 * provider answers, and null comes back if none does.
	 */
	private static ObjectGenerator generator(String call, String... keyvalues)
	{
		ciPropMap props = props(keyvalues);
		props.setProperty("ClientType", "objects");
		props.setProperty("stationCall", call);
		return((ObjectGenerator)InternalClientRcv.createInternalClient(props));
	}

	/**
	 * The next line of the feed that the station sent.
	 */
	private static String nextLine(String call) throws IOException
	{
		// Blocks on the shared feed, discarding lines whose header does not start with this call
		// and '>'.
		String line;
		while(!(line = feed.readLine()).startsWith(call + '>'));
		return(line);
	}

	/**
	 * The object name and state ('*' live, '_' killed) of the station's next line.
	 */
	private static String object(String call) throws IOException
	{
		String line = nextLine(call);
		// Ten characters after ":;" are the nine-character padded name and the state, e.g. "LIFE
		// *".
		return(line.substring(line.indexOf(":;") + 2, line.indexOf(":;") + 12));
	}

	private static void query(String call) throws IOException
	{
		// The ?APRSO object query a station would send, with the addressee padded to nine
		// characters.
		feedOut.write(String.format("N0TEST>APRS::%-9s:?APRSO\r\n", call).getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	void objectIsSentAfterItsDelayAndKilledWhenAnUpdatePassesItsExpiry() throws Exception
	{
		long start = System.nanoTime();
		ObjectGenerator.ObjectWrapper ow = generator("N0CALL-8").putObject("LIFE", props("Latitude", "40.5", "Longitude", "-74.25",
				"Symbol", "/r", "Comment", "one", "Delay", "1"));
		String line = nextLine("N0CALL-8");
		// Delay 1 means about a second before the first send; 900 ms allows 100 ms of slack.
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(900));
		// Latitude 40.5 is 40 degrees 30.00 minutes and -74.25 is 074 degrees 15.00 minutes W;
		// Symbol /r splits into table / before the longitude and code r after it, followed by the
		// Comment.
		assertTrue(line.matches("N0CALL-8>APIO\\d*:;LIFE     \\*\\d{6}z4030\\.00N/07415\\.00Wrone"), line);
		// An expiry in the past makes the update kill the object, which is resent with '_'; the
		// status then counts one object but lists none.
		ow.update(props("Expires", "1 Jan 2020 00:00:00 GMT"));
		assertTrue(nextLine("N0CALL-8").matches(".*:;LIFE     _\\d{6}z4030\\.00N/07415\\.00Wrone"));
		assertTrue(status().contains("<objects total=\"1\"></objects>"));
	}

	@Test
	void timeOfDayExpiryFallsOnTheUtcDateWhereTheLocalDateDiffers() throws Exception
	{
		// Before noon UTC the date at GMT-12 is yesterday's, after it the date at GMT+14 is tomorrow's.
		OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
		boolean morning = now.getHour() < 12;
		TimeZone zone = TimeZone.getDefault();
		// At 09:00 UTC, GMT-12 is 21:00 on the previous day, and the expiry 10:00 must fall on
		// today's UTC date, an hour ahead, so the object stays live. At 15:00 UTC, GMT+14 is
		// already tomorrow, and 14:00 must be today's, an hour past, so it is not listed.
		TimeZone.setDefault(TimeZone.getTimeZone(morning ? "GMT-12" : "GMT+14"));
		try
		{
			// Delay 3600 keeps the object from being sent during the test; only its presence in
			// the status is checked.
			generator("N0CALL-14").putObject("TODAY", props("Latitude", "40.5", "Longitude", "-74.25", "Delay", "3600",
					"Expires", String.format("1 Jan 1970 %tT GMT", now.plusHours(morning ? 1 : -1))));
		}
		finally
		{
			// The default zone is JVM-wide, so it is restored before anything else runs.
			TimeZone.setDefault(zone);
		}
		assertEquals(morning, status().contains("<object>TODAY</object>"));
	}

	@Test
	void objectFileLoadsAndItsChangesAddUpdateAndKillObjects() throws Exception
	{
		Path list = dir.resolve("objects.list");
		Files.writeString(dir.resolve("a.obj"), posit);
		// Entries map object names to file names in the same folder; b.obj does not exist yet, so
		// only ALPHA is sent.
		Files.writeString(list, "ALPHA = a.obj\nBRAVO = b.obj\n");
		generator("N0CALL-9", "ObjectFile", list.toString());
		assertEquals("ALPHA    *", object("N0CALL-9"));
		TimeUnit.SECONDS.sleep(1);	// the folder is watched once the objects are loaded
		// a listed object whose file was missing loads when the file is created
		Files.move(Files.writeString(dir.resolve("new"), posit), dir.resolve("b.obj"), StandardCopyOption.ATOMIC_MOVE);
		assertEquals("BRAVO    *", object("N0CALL-9"));
		Files.writeString(dir.resolve("b.obj"), posit + "Comment = changed\n");
		Files.writeString(dir.resolve("c.obj"), posit);
		// The list is replaced the same way; only the new CHARLIE entry is announced, and the
		// earlier edit to b.obj is expected to show only in the query answer.
		Files.move(Files.writeString(dir.resolve("new"), "ALPHA = a.obj\nBRAVO = b.obj\nCHARLIE = c.obj\n"), list, StandardCopyOption.ATOMIC_MOVE);
		assertEquals("CHARLIE  *", object("N0CALL-9"));
		// Deleting an object's file kills it, announced with '_'.
		Files.delete(dir.resolve("a.obj"));
		assertEquals("ALPHA    _", object("N0CALL-9"));
		// The query answer carries the live objects in name order, BRAVO with its new comment and
		// then CHARLIE, but not the killed ALPHA.
		query("N0CALL-9");
		assertTrue(nextLine("N0CALL-9").matches(".*:;BRAVO    \\*.*Wrchanged"));
		assertEquals("CHARLIE  *", object("N0CALL-9"));
		assertTrue(status().contains("<object>BRAVO</object>"));
		Files.delete(list);
		// Deleting the list kills both remaining objects in no fixed order, hence the set.
		assertEquals(Set.of("BRAVO    _", "CHARLIE  _"), Set.of(object("N0CALL-9"), object("N0CALL-9")));
	}

	@Test
	void statusListsOnlyLiveObjects() throws Exception
	{
		ObjectGenerator og = generator("N0CALL-10");
		og.putObject("SHOWN", props("Latitude", "40.5", "Longitude", "-74.25", "Delay", "3600"));
		og.putObject("GONE", props("Latitude", "40.5", "Longitude", "-74.25", "Delay", "3600")).kill();
		// total counts both objects, but only the live SHOWN is listed; packets is matched as any
		// single digit.
		assertTrue(status().matches("(?s).*<client name=\"ObjGen N0CALL-10\" packets=\"\\d\"><objects total=\"2\"><object>SHOWN</object></objects>.*"));
	}

	@Test
	void objectQueryResendsEveryLiveObjectAtOnce() throws Exception
	{
		// With Delay 3600, only the query can make this object appear at once.
		generator("N0CALL-11").putObject("ASKED", props("Latitude", "40.5", "Longitude", "-74.25", "Delay", "3600"));
		query("N0CALL-11");
		assertTrue(nextLine("N0CALL-11").contains(":;ASKED    *"));
	}

	@Test
	void generatorIsTheProviderForItsClientTypesOrItsClass()
	{
		// The Class property alone selects ObjectGenerator; no provider claims ClientType weather,
		// so null comes back.
		assertTrue(InternalClientRcv.createInternalClient(props("Class", ObjectGenerator.class.getName(), "stationCall", "N0CALL-12")) instanceof ObjectGenerator);
		assertNull(InternalClientRcv.createInternalClient(props("ClientType", "weather", "stationCall", "N0CALL-13")));
	}
}

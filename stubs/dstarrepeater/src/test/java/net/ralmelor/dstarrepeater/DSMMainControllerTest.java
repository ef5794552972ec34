package net.ralmelor.dstarrepeater;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.ralmelor.dstarmonitor.DSMMain;

/**
 * DSMMain setups that need the controller, run in this JVM with the controller on the module path.
 */
class DSMMainControllerTest
{
	private final static StringBuffer log = new StringBuffer();

	@TempDir
	Path dir;

	@BeforeAll
	static void captureLog()
	{
		Logger.getLogger("").addHandler(new Handler()
		{
			@Override
			public void publish(LogRecord record)
			{
				log.append(new SimpleFormatter().formatMessage(record)).append('\n');
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		});
	}

	private static void waitForLog(String text) throws InterruptedException
	{
		for(int i = 0; i < 200 && log.indexOf(text) < 0; i++) TimeUnit.MILLISECONDS.sleep(100);
		if(log.indexOf(text) < 0) fail("log never showed " + text + ":\n" + log);
	}

	private static int freePort() throws IOException
	{
		try(ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			return(ss.getLocalPort());
		}
	}

	/**
	 * Starts DSMMain with these properties and asks its generator for its objects.
	 */
	private void startAndQuery(String properties, String call) throws Exception
	{
		int noecho = freePort();
		Files.writeString(dir.resolve("dsm.properties"), properties + "noEchoPorts = 127.0.0.1:" + noecho + "\nIGatePorts =\nstatusPorts =\n");
		DSMMain.main(new String[] {dir.resolve("dsm.properties").toString()});
		try(Socket socket = new Socket(InetAddress.getLoopbackAddress(), noecho))
		{
			socket.getOutputStream().write(String.format("N0TEST>APRS::%-9s:?APRSO\r\n", call).getBytes(StandardCharsets.US_ASCII));
			waitForLog("N0TEST>APRS::" + call);
		}
	}

	@Test
	void dstarRepeaterObjectsAreTimestampedAndHandedToTheController() throws Exception
	{
		startAndQuery("callsign = N0CALL\nupstreamHubs = 127.0.0.1:" + freePort() + "\nIGateIntf = DPlus\nCtrlrIP = 127.0.0.1\nUDPPort = 20000\n"
				+ "repeateridB = 40.5;-74.25;10;ICOM\n", "N0CALL-S");
		waitForLog("ICOM controller at 127.0.0.1:20000");
		waitForLog("ICOM controller object \"N0CALL B \"");
		waitForLog(":;N0CALL B *");
		assertTrue(Pattern.compile(":;N0CALL B \\*\\d{6}z4030\\.00ND07415\\.00WaRNG0010 ICOM").matcher(log).find(), log.toString());
	}

	@Test
	void gatewayConfigICOMRepeaterStartsTheController() throws Exception
	{
		Files.writeString(dir.resolve("gateway.cfg"), "gatewayCallsign=N1CALL\nicomAddress=127.0.0.1\naprsHostname=127.0.0.1\naprsPort=" + freePort()
				+ "\nrepeaterBand1=A\nrepeaterType1=1\nrepeaterAddress1=127.0.0.1\nrepeaterPort1=20001\nfrequency1=1293\nrangeKms1=50\nlatitude1=40.5\nlongitude1=-74.25\n");
		startAndQuery("ircddbgatewayconfig = " + dir.resolve("gateway.cfg") + "\n", "N1CALL-S");
		waitForLog("ICOM controller at 127.0.0.1:20001 on interface lo");
		waitForLog("ICOM controller object \"N1CALL A \"");
		waitForLog("4030.00ND07415.00WaRNG0026 23cm Voice 1293.000MHz");
	}
}

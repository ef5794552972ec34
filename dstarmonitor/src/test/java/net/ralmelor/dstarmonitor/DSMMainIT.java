/*
 * Runs DSMMain in a separate JVM whose working folder is a fresh temporary folder, feeds it
 * properties written there, and checks it from outside: exit codes, the combined output in
 * out.log, the GC log, and the ports it listens on or dials. Each test asks the OS for free ports,
 * points the child at them, and waits for a log line before connecting, so the ports are bound
 * first. The child is killed after each test, and out.log is replaced at every start, so
 * assertions only see the latest run.
 */
package net.ralmelor.dstarmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts DSMMain as users do, in a child JVM on this test's module path, and checks what it sets up.
 */
class DSMMainIT {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * Working folder of the child JVM: dsm.properties, the other config files, out.log and gc.log
     * all live here, and relative paths the child opens resolve against it.
     */
    @TempDir
    Path dir;

    /**
     * The child of the current test; stop() kills it, and the GCTimer test starts a second child
     * into this field after killing the first.
     */
    private Process process;

    @AfterEach
    void stop() {
        if (process != null) {
            // Forcible kill, so a child still listening or dialing does not outlive the test and
            // hold its ports.
            process.destroyForcibly();
        }
    }

    private Process start(final String... args) throws IOException {
        // Uses the java launcher of the JDK running the tests and the module path this test JVM
        // was given, so the child loads the same built modules; -Xlog:gc writes gc.log into the
        // working folder, which the GCTimer test reads.
        final List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Xlog:gc:file=gc.log", "-p", System.getProperty("jdk.module.path"), "-m", "dstarmonitor.main/" + DSMMain.class.getName()));
        cmd.addAll(List.of(args));
        // Stderr is merged into stdout and both go to out.log, truncated at each start, so log
        // records and printed output land in one file that holds only this run.
        process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
        return process;
    }

    /**
     * Writes the properties under the fixed name dsm.properties and passes that name as the only
     * argument.
     */
    private Process startWith(final String properties) throws IOException {
        write("dsm.properties", properties);
        return start("dsm.properties");
    }

    private void write(final String file, final String content) throws IOException {
        Files.writeString(dir.resolve(file), content);
    }

    private int exitCode() throws InterruptedException {
        // Fails the test if the child is still running after 30 seconds; exitValue is only read
        // once it has ended.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS), "DSMMain did not exit");
        return process.exitValue();
    }

    /** Waits until the file holds the text, and returns the file. */
    private String waitFor(final String file, final String text) throws Exception {
        // Polls every 100 ms for up to 300 tries, about 30 seconds; a file not created yet counts
        // as empty rather than throwing.
        for (int i = 0; i < 300; i++) {
            final String content = Files.exists(dir.resolve(file)) ? Files.readString(dir.resolve(file)) : "";
            if (content.contains(text)) {
                return content;
            }
            TimeUnit.MILLISECONDS.sleep(100);
        }
        // fail is generic and never returns normally, so it can stand as the return value; the
        // message carries out.log to show what the child did.
        return fail(file + " never showed " + text + ":\n" + Files.readString(dir.resolve("out.log")));
    }

    private static int freePort() throws IOException {
        // Binds port 0 on loopback so the OS picks a free port, then closes the socket, leaving
        // that number free for the child to bind.
        try (ServerSocket ss = new ServerSocket(0, 1, LOOPBACK)) {
            return ss.getLocalPort();
        }
    }

    private static String status(final int port) throws IOException {
        try (Socket s = new Socket(LOOPBACK, port)) {
            // A bare HTTP/1.0 request; readAllBytes blocks until the status port closes the
            // connection, so the whole response comes back.
            s.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Sends an object query to the station through a full-feed port and returns its answers. */
    private static List<String> query(final int port, final String call, final int count) throws IOException {
        try (Socket s = new Socket(LOOPBACK, port)) {
            // Twenty-second read timeout, so a missing answer ends in an exception instead of
            // blocking the test.
            s.setSoTimeout(20000);
            // An APRS message with the addressee padded to nine characters, e.g. N0CALL-S becomes
            // "N0CALL-S ", carrying the ?APRSO object query.
            s.getOutputStream().write(String.format("N0TEST>APRS::%-9s:?APRSO\r\n", call).getBytes(StandardCharsets.US_ASCII));
            final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            final List<String> lines = new ArrayList<>();
            while (lines.size() < count) {
                final String line = in.readLine();
                // Lines from other stations on the feed are skipped; for kept ones everything up
                // to the first colon, the TNC2 header, is dropped, leaving the object body that
                // starts with ';'.
                if (line.startsWith(call + '>')) {
                    lines.add(line.substring(line.indexOf(':') + 1));
                }
            }
            return lines;
        }
    }

    @Test
    void versionPrintsManifestVersionsAndExits() throws Exception {
        // No properties file exists in the folder, so the version argument must print and exit
        // without reading it; the output is the two versions with nothing between them.
        start("dstarmonitor.properties", "version");
        assertEquals(0, exitCode());
        assertEquals("1.0" + "1.0.0", Files.readString(dir.resolve("out.log")));
    }

    @Test
    void startReadsNamedFileRunsGCTimerAndExitsOnUnreadableFile() throws Exception {
        // No callsign is given, so the child logs that it must be set yet keeps running; GCTimer =
        // 1 makes gc.log record a System.gc() cause.
        startWith("GCTimer = 1\n");
        waitFor("out.log", "dstarmonitor 1.0.0 started");
        waitFor("out.log", "Callsign property must be set");
        waitFor("gc.log", "System.gc()");
        // Killed and waited for, so the second start writes a fresh out.log and the first child is
        // gone.
        process.destroyForcibly().waitFor();

        start("missing.properties");
        assertEquals(1, exitCode());
        assertTrue(Files.readString(dir.resolve("out.log")).contains("SEVERE: Unable to read properties file"));
    }

    @Test
    void defaultSetupListensOnPortsAndDialsUpstream() throws Exception {
        final int noecho = freePort(), igate = freePort(), statusport = freePort();
        // Stands in for the upstream hub; the 20-second accept timeout turns a child that never
        // dials into a failure.
        try (ServerSocket upstream = new ServerSocket(0, 5, LOOPBACK)) {
            upstream.setSoTimeout(20000);
            startWith("callsign = n0call\nupstreamHubs = 127.0.0.1:" + upstream.getLocalPort() + "\nnoEchoPorts = 127.0.0.1:" + noecho
                    + "\nIGatePorts = 127.0.0.1:" + igate + "\nstatusPorts = 127.0.0.1:" + statusport + "\n");
            // Accepting proves the child dialed upstreamHubs; the connection is closed at once.
            upstream.accept().close();
            waitFor("out.log", "Status port listening");
            // Each connect throws ConnectException unless the child listens there, so reaching the
            // status query proves both ports are open.
            new Socket(LOOPBACK, noecho).close();
            new Socket(LOOPBACK, igate).close();
            final String xml = status(statusport);
            // The lower-case callsign comes back upper-cased with an -S suffix as the object
            // generator's name.
            assertTrue(xml.startsWith("HTTP/1.0 200") && xml.contains("text/xml") && xml.contains("<client name=\"ObjGen N0CALL-S\""), xml);
        }
    }

    @Test
    void callsignOfWrongLengthSetsUpNoAPRS() throws Exception {
        final int statusport = freePort();
        startWith("callsign = N0CALLXY\nstatusPorts = 127.0.0.1:" + statusport + "\n");
        // Eight characters are too long, so no APRS part and no status listener is set up, and the
        // connection is refused.
        waitFor("out.log", "WARNING: N0CALLXY is invalid length.  No APRS info generated.");
        assertThrows(ConnectException.class, () -> new Socket(LOOPBACK, statusport).close());
    }

    @Test
    void nonDStarRepeatersBecomeObjectsWithIGateClients() throws Exception {
        final int noecho = freePort(), statusport = freePort();
        // IGatePorts is empty and upstreamHubs points at a port nobody listens on. Each repeater
        // line gives latitude;longitude;range;comment for a band, and AD;W1AW gives band AD its
        // own call.
        startWith("callsign = N0CALL\nupstreamHubs = 127.0.0.1:" + freePort() + "\nnoEchoPorts = 127.0.0.1:" + noecho + "\nIGatePorts =\nstatusPorts = 127.0.0.1:"
                + statusport + "\nnrepeateridB = 40.7128;-74.0060;25;2m Voice\nnrepeateridAD;W1AW = 40.5;-74.25;12345;Data\n");
        waitFor("out.log", "Status port listening");
        final List<String> objects = query(noecho, "N0CALL-S", 2);
        // 40.7128 becomes 40 degrees and 0.7128*60 = 42.77 minutes, and -74.0060 becomes 074
        // degrees 0.36 minutes W; the symbol is D then a, the range 25 shows as RNG0025, and the
        // timestamp is matched loosely since it is the current time.
        assertTrue(objects.get(0).matches(";N0CALL B \\*\\d{6}z4042\\.77ND07400\\.36WaRNG0025 2m Voice"), objects.get(0));
        // Range 12345 is expected as RNG2345, its last four digits; answers come in name order,
        // N0CALL B before W1AW.
        assertTrue(objects.get(1).matches(";W1AW   AD\\*\\d{6}z4030\\.00ND07415\\.00WaRNG2345 Data"), objects.get(1));
        final String xml = status(statusport);
        // Only the repeater under the station's own call gets an IGate client, with call N0CALL-B
        // and interface N0CALL B.
        assertTrue(xml.contains("<client name=\"IGate N0CALL-B N0CALL B\"") && !xml.contains("IGate W1AW"), xml);
    }

    /**
     * Shared gateway base, with APRS in the gateway off and D-RATS on, which the tests below vary
     * by appending lines.
     */
    private static final String GATEWAY = "gatewayCallsign=n0call\naprsEnabled=0\ndratsEnabled=1\nicomAddress=127.0.0.1\n";

    @Test
    void gatewayConfigGivesCallsignUpstreamRepeatersAndDRatsInterface() throws Exception {
        // closed is a free port that nothing listens on, used for repeaters whose D-RATS port is
        // never reached.
        final int noecho = freePort(), serial = freePort(), closed = freePort();
        try (ServerSocket upstream = new ServerSocket(0, 5, LOOPBACK); ServerSocket drats = new ServerSocket(0, 5, LOOPBACK)) {
            upstream.setSoTimeout(20000);
            // Repeater 1 points at the drats socket and uses comma decimals (145,670 and 40,5),
            // expected back as 145.67MHz and 4030.00N; repeater 3 has no position.
            write("gateway.cfg", GATEWAY + "aprsHostname=127.0.0.1\naprsPort=" + upstream.getLocalPort()
                    + "\nrepeaterBand1=B\nrepeaterType1=0\nrepeaterPort1=" + drats.getLocalPort()
                    + "\nfrequency1=145,670\noffset1=-0.600\nrangeKms1=20\nlatitude1=40,5\nlongitude1=-74.25\n"
                    + "repeaterBand2=AD\nrepeaterType2=0\nrepeaterPort2=" + closed + "\nfrequency2=1200\nrangeKms2=1\nlatitude2=41\nlongitude2=-73\n"
                    + "repeaterBand3=C\nrepeaterType3=0\nrepeaterPort3=" + closed + "\nfrequency3=440\n");
            startWith("ircddbgatewayconfig = gateway.cfg\nserialPort = 127.0.0.1:" + serial + "\nnoEchoPorts = 127.0.0.1:" + noecho + "\nIGatePorts =\nstatusPorts =\n");
            upstream.accept().close();
            final String log = waitFor("out.log", "TCP port listening");
            assertTrue(log.contains("Serial interface \"N0CALL B\" net.ralmelor.serintf.TCPIntf at 127.0.0.1:" + drats.getLocalPort()
                    + ", TCPPorts 127.0.0.1:" + serial) && log.contains("Repeater C is not D-RATS enabled."), log);
            // Each answer is cut to its first 11 characters, ';' plus the nine-character name plus
            // the state, and the part from 18 on, skipping the 7-character ddHHmmz timestamp that
            // changes with the clock.
            assertEquals(List.of(";N0CALL AD*", "4100.00ND07300.00WaRNG0001 23cm Data 1200.000MHz", ";N0CALL B *", "4030.00ND07415.00WaRNG0010 2m Voice 145.67MHz -0.6MHz"),
                    query(noecho, "N0CALL-S", 2).stream().flatMap(o -> List.of(o.substring(0, 11), o.substring(18)).stream()).toList());
        }
    }

    @Test
    void gatewayConfigExitsOnItsOwnAPRSBadCallsignOrMissingDRatsAndGatewayTypeTurnsObjectsOff() throws Exception {
        // Three configs that must each stop the child with exit code 1 and a SEVERE line; the
        // third appends dratsEnabled=0 after the base dratsEnabled=1 and expects the later value
        // to apply.
        for (final Map.Entry<String, String> exit : Map.of("aprsEnabled=1\n", "Disable ircddb gateway APRS!", "gatewayCallsign=n0callxy\n", "Callsign must be 3 - 6 characters!",
                "dratsEnabled=0\nrepeaterBand1=B\nrepeaterType1=0\nrepeaterPort1=1\n", "D-RATS must be enabled for non-Icom repeaters!").entrySet()) {
            write("gateway.cfg", GATEWAY + exit.getKey());
            startWith("ircddbgatewayconfig = gateway.cfg\n");
            assertEquals(1, exitCode());
            assertTrue(Files.readString(dir.resolve("out.log")).contains("SEVERE: " + exit.getValue()), exit.getValue());
        }
        final int statusport = freePort();
        // gatewayType=1 must leave out the object generator while the child otherwise starts.
        write("gateway.cfg", GATEWAY + "gatewayType=1\n");
        startWith("ircddbgatewayconfig = gateway.cfg\nupstreamHubs = 127.0.0.1:" + freePort() + "\nnoEchoPorts =\nIGatePorts =\nstatusPorts = 127.0.0.1:" + statusport + "\n");
        waitFor("out.log", "Status port listening");
        assertTrue(!status(statusport).contains("ObjGen"));
    }

    @Test
    void serverConfigReplacesDefaultPortsAndDialerAndItsClientsStartAnotherGenerator() throws Exception {
        final int noecho = freePort(), statusport = freePort();
        try (ServerSocket upstream = new ServerSocket(0, 5, LOOPBACK)) {
            upstream.setSoTimeout(20000);
            // The server config names one properties file per part; the child is expected to log
            // their contents, such as serverCall=N0CALL-10.
            write("srvr.properties", "serverCall = N0CALL-10\nLogPorts = log.properties\nSerialPorts = serial.properties\nClients = objgen.properties\n"
                    + "ListenerPorts = status.properties\nUpstreamServers = upstream.properties\n");
            write("log.properties", "LogName = packets.log\n");
            write("serial.properties", "IntfName = TNC\n");
            write("objgen.properties", "ClientType = object\nstationCall = N0CALL-O\nObjectFile = objects.list\n");
            write("status.properties", "PortType = Status\nNICAddress = 127.0.0.1\nNICPort = " + statusport + "\n");
            write("upstream.properties", "UpstreamServers = 127.0.0.1:" + upstream.getLocalPort() + "\n");
            // With javAPRSSrvr set, the noEchoPorts given here are not opened, while the upstream
            // and status ports come from the server's own files.
            startWith("callsign = N0CALL\njavAPRSSrvr = srvr.properties\nnoEchoPorts = 127.0.0.1:" + noecho + "\n");
            upstream.accept().close();
            final String log = waitFor("out.log", "Status port listening");
            assertTrue(log.contains("serverCall=N0CALL-10") && log.contains("LogName=packets.log") && log.contains("Serial interface \"TNC\""), log);
            final String xml = status(statusport);
            // Two generators are expected: the default one for the callsign with -S, and the one
            // from the Clients file as N0CALL-O.
            assertTrue(xml.contains("<client name=\"ObjGen N0CALL-S\"") && xml.contains("<client name=\"ObjGen N0CALL-O\""), xml);
            assertThrows(ConnectException.class, () -> new Socket(LOOPBACK, noecho).close());
        }
    }
}

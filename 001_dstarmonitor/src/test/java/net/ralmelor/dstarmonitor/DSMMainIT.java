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
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts DSMMain as users do, in a child JVM on this test's module path, and checks each job.
 */
class DSMMainIT {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @TempDir
    Path dir;

    private Process process;

    @AfterEach
    void stop() {
        if (process != null) {
            process.destroyForcibly();
        }
    }

    private Process start(final String... args) throws IOException {
        final List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Xlog:gc:file=gc.log", "-p", System.getProperty("jdk.module.path"), "-m", "dstarmonitor.main/" + DSMMain.class.getName()));
        cmd.addAll(List.of(args));
        process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
        return process;
    }

    private Process startWith(final String properties) throws IOException {
        Files.writeString(dir.resolve("dsm.properties"), properties);
        return start("dsm.properties");
    }

    private int exitCode() throws InterruptedException {
        assertTrue(process.waitFor(30, TimeUnit.SECONDS), "DSMMain did not exit");
        return process.exitValue();
    }

    /** Waits until the file holds the text, and returns the file. */
    private String waitFor(final String file, final String text) throws Exception {
        for (int i = 0; i < 300; i++) {
            final String content = Files.exists(dir.resolve(file)) ? Files.readString(dir.resolve(file)) : "";
            if (content.contains(text)) {
                return content;
            }
            TimeUnit.MILLISECONDS.sleep(100);
        }
        return fail(file + " never showed " + text + ":\n" + Files.readString(dir.resolve("out.log")));
    }

    private static int freePort() throws IOException {
        try (ServerSocket ss = new ServerSocket(0, 1, LOOPBACK)) {
            return ss.getLocalPort();
        }
    }

    private static String status(final int port) throws IOException {
        try (Socket s = new Socket(LOOPBACK, port)) {
            s.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void versionPrintsManifestVersionsAndExits() throws Exception {
        start("dstarmonitor.properties", "version");
        assertEquals(0, exitCode());
        assertEquals("1.0" + "1.0.0", Files.readString(dir.resolve("out.log")));
    }

    @Test
    void startReadsNamedFileRunsGCTimerAndExitsOnUnreadableFile() throws Exception {
        startWith("GCTimer = 1\n");
        waitFor("out.log", "dstarmonitor 1.0.0 started");
        waitFor("out.log", "Callsign property must be set");
        waitFor("gc.log", "System.gc()");
        process.destroyForcibly().waitFor();

        start("missing.properties");
        assertEquals(1, exitCode());
        assertTrue(Files.readString(dir.resolve("out.log")).contains("SEVERE: Unable to read properties file"));
    }

    @Test
    void defaultSetupListensOnPortsAndDialsUpstream() throws Exception {
        final int noecho = freePort(), igate = freePort(), statusport = freePort();
        try (ServerSocket upstream = new ServerSocket(0, 5, LOOPBACK)) {
            upstream.setSoTimeout(20000);
            startWith("callsign = n0call\nupstreamHubs = 127.0.0.1:" + upstream.getLocalPort() + "\nnoEchoPorts = 127.0.0.1:" + noecho
                    + "\nIGatePorts = 127.0.0.1:" + igate + "\nstatusPorts = 127.0.0.1:" + statusport + "\n");
            upstream.accept().close();
            waitFor("out.log", "Status port listening");
            new Socket(LOOPBACK, noecho).close();
            new Socket(LOOPBACK, igate).close();
            final String xml = status(statusport);
            assertTrue(xml.startsWith("HTTP/1.0 200") && xml.contains("text/xml") && xml.contains("<client name=\"ObjGen N0CALL-S\""), xml);
        }
    }

    @Test
    void callsignOfWrongLengthSetsUpNoAPRS() throws Exception {
        final int statusport = freePort();
        startWith("callsign = N0CALLXY\nstatusPorts = 127.0.0.1:" + statusport + "\n");
        waitFor("out.log", "WARNING: N0CALLXY is invalid length.  No APRS info generated.");
        assertThrows(ConnectException.class, () -> new Socket(LOOPBACK, statusport).close());
    }
}

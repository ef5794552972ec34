/*
 * Starts a D-STAR monitor: main loads a properties file, can fold an ircDDB gateway configuration
 * into the same map, then starts a repeater controller and the APRS side. One ciPropMap is shared
 * and changed along the way, so parseIrcddbGatewayConfig must run before the controller and APRS
 * setup that read the keys it writes (callsign, CtrlrIP, upstreamHubs, serialPort,
 * RptrObjectInterval). configureAPRS must follow configureDSTARController because it builds D-STAR
 * object wrappers only when DStarController is set. setupAPRSRepeater turns each repeater entry,
 * from either source, into an APRS object and, for voice ports, an internal IGate client.
 */
package net.ralmelor.dstarmonitor;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.SortedMap;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.ralmelor.aprssrvr.DupeProcessing;
import net.ralmelor.aprssrvr.InternalClientRcv;
import net.ralmelor.aprssrvr.LogPort;
import net.ralmelor.aprssrvr.PortListener;
import net.ralmelor.aprssrvr.StatusListenerPort;
import net.ralmelor.aprssrvr.UpstreamDialer;
import net.ralmelor.objgen.ObjectGenerator;
import net.ralmelor.serintf.SerialIntf;
import net.ralmelor.util.AddonClassLoader;
import net.ralmelor.util.LocalPackage;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ciPropMap;

/**
 * Configure and run javAPRSSrvr components.
 */
@SuppressWarnings({"UseOfSystemOutOrSystemErr", "UseOfObsoleteDateTimeApi"})
public final class DSMMain {

    private static final java.util.logging.Logger classlogger = java.util.logging.Logger.getLogger(DSMMain.class.getName());

    private DSMMain() {
        //never instantiated
    }

    // Set only by configureDSTARController; it stays null when no controller is configured or
    // createController returns null, and configureAPRS then skips D-STAR object wrappers.
    private static RepeaterController DStarController;

    public static void main(final String[] args) {
        // Any argument equal to version, after trimming and ignoring case, prints the
        // specification and implementation versions with no separator and exits with status 0
        // before any properties are read.
        if (args != null && Arrays.stream(args).filter(Objects::nonNull).map(String::trim)
                .anyMatch(arg -> "version".equalsIgnoreCase(arg))) {
            final LocalPackage pkg = LocalPackage.getPackage(DSMMain.class);
            System.out.print(pkg.getSpecificationVersion() + pkg.getImplementationVersion());
            System.exit(0);
        }
        final ciPropMap props = new ciPropMap();
        String dsmpropsname = "dstarmonitor.properties";
        // Only the first argument is used as the properties path; with none,
        // dstarmonitor.properties in the working directory is read.
        if (args != null && args.length > 0) {
            dsmpropsname = args[0];
        }
        try (InputStream fis = new FileInputStream(dsmpropsname)) {
            props.load(fis);
        } catch (final Exception e) {
            classlogger.log(java.util.logging.Level.SEVERE, "Unable to read properties file", e);
            System.exit(1);
        }

        StatusListenerPort.basePackage = MiscTools.InitializeJava(props, DSMMain.class);

        classlogger.log(java.util.logging.Level.INFO, "{0} {1} started", new Object[]{System.getProperty("ralmelor.packagename"), System.getProperty("ralmelor.packageversion")});

        // With a gateway file, the controller starts only if some repeater there is of type 1,
        // since only that path sets CtrlrIP; without the file a controller is always attempted.
        if (props.containsKey("ircddbgatewayconfig")) {
            parseIrcddbGatewayConfig(props);
            if (props.containsKey("CtrlrIP")) {
                configureDSTARController(props);
            }
        } else {
            //start D-STAR repeater component
            configureDSTARController(props);
        }

        //start APRS component
        configureAPRS(props);

        // GCTimer is in seconds; zero, the default, or a negative value schedules no GC task.
        final long gctime = props.getProperty("GCTimer", Long.valueOf(0));
        if (gctime > 0) {
            net.ralmelor.util.GCTask.setGCTask(gctime, TimeUnit.SECONDS);
        }
    }

    // Forces ControllerType to ICOM in the shared map before creating the controller, so that
    // value also stays in props for later readers. A null controller is left unstarted; a non-null
    // one runs as a task on MiscTools.threadPerTaskExecSvc.
    private static void configureDSTARController(final ciPropMap props) {
        if (AddonClassLoader.isLoadedWithJarSwitch()) {
            //get D-STAR jarfiles
            AddonClassLoader.getClassLoader().loadClassPathAndPackages("DSTARRepeater.jar");
        }
        //start ICOM controller component
        props.setProperty("ControllerType", "ICOM");
        DStarController = RepeaterController.createController(props);
        if (DStarController != null) {
            MiscTools.threadPerTaskExecSvc.execute(DStarController);
        }
    }

    // Gives the two-digit UTC day of month, hour and minute followed by a literal z, the timestamp
    // form put on D-STAR repeater objects.
    private static final DateTimeFormatter DHM = DateTimeFormatter.ofPattern("ddHHmm'z'", Locale.US).withZone(ZoneOffset.UTC);

    private static final DecimalFormat rngdigs = getRNGFormat();

    // RNG is a literal prefix followed by exactly four digits: 16 gives RNG0016, and since at most
    // four integer digits are kept, 12345 keeps only its low digits and gives RNG2345.
    private static DecimalFormat getRNGFormat() {
        DecimalFormat df = (DecimalFormat) DecimalFormat.getIntegerInstance(Locale.US);
        df.applyPattern("RNG0000");
        df.setMaximumIntegerDigits(4);
        df.setMinimumIntegerDigits(4);
        df.setGroupingUsed(false);
        return df;
    }

    // k is the upper-cased key suffix, either a band such as B or band;call such as B;N0CALL,
    // split with MiscTools.semicolonPattern. v holds latitude, longitude, range in nautical miles
    // and comment, either as the String[] from parseIrcddbGatewayConfig or as one string split the
    // same way. A null og skips the object but not the IGate client; a null owlist marks a
    // non-D-STAR repeater whose object is not tracked.
    private static void setupAPRSRepeater(final String callsign, final ciPropMap props, final ObjectGenerator og, final String k, final Object v, final ArrayList<ObjectGenerator.ObjectWrapper> owlist) {
        //get D-STAR repeater names
        final String[] idarray = MiscTools.semicolonPattern.split(k);
        final String objname;
        if (idarray.length == 2) {
            // The call is padded to 7 columns and the band ID to 2, always giving 9 characters.
            // For example, "RALMELOR" with "B" gives "RALMELOR  B ". A two-part key puts its own call in
            // place of the configured callsign.
            objname = String.format("%1$-7s%2$-2s", idarray[1], idarray[0]);
        } else {
            // With a one-part key the configured callsign is used: N0CALL with band B gives
            // "N0CALL B ", index 7 holding the band letter and index 8 a space.
            objname = String.format("%1$-7s%2$-2s", callsign, idarray[0]);
        }

        // Each repeater works on its own full copy of props, so per-repeater settings never reach
        // the shared map or other repeaters.
        final ciPropMap rptrconfig = new ciPropMap();
        rptrconfig.putAll(props);
        //get repeater info
        final String[] st;
        // At least four parts are needed; a shorter value throws ArrayIndexOutOfBoundsException
        // out of this method.
        if (v instanceof String[]) {
            st = (String[]) v;
        } else {
            st = MiscTools.semicolonPattern.split(v.toString());
        }
        rptrconfig.setProperty("Latitude", st[0]);
        rptrconfig.setProperty("Longitude", st[1]);
        try {
            // The range must be an unsigned decimal integer, so 16 gives RNG0016; a non-numeric or
            // negative value is only logged, and this entry then sets no DataExtension.
            rptrconfig.setProperty("DataExtension", rngdigs.format(Integer.parseUnsignedInt(st[2])));
        } catch (final NumberFormatException e) {
            classlogger.log(java.util.logging.Level.INFO, st[2], e);
        }
        // A space is put before the comment text, so an empty comment still yields a single space.
        rptrconfig.setProperty("Comment", ' ' + st[3]);

        //send D-STAR repeater object info
        if (og != null) {
            try {
                rptrconfig.setProperty("Symbol", "Da");
                rptrconfig.setProperty("Delay", Long.valueOf(45));
                // nrepeaterid entries always transmit on RF and carry no timestamp; D-STAR entries
                // get a timestamp and have their wrapper collected for the controller.
                if (owlist == null) {
                    rptrconfig.setProperty("RFTransmit", Boolean.TRUE);
                    og.putObject(objname, rptrconfig);
                } else {
                    //set RFTransmit only when the IGate interface is DPlus
                    rptrconfig.setProperty("RFTransmit", props.getProperty("IGateIntf", "DSM").trim().equalsIgnoreCase("DPlus"));
                    //set timestamp for D-PRSGW objects
                    rptrconfig.setProperty("TimeStamp", DHM.format(Instant.now()));
                    owlist.add(og.putObject(objname, rptrconfig));
                }
            } catch (final Exception e) {
                //ignored
            }
        }

        //if repeater portion of ID is not "D", start an internal client for feeding D-STAR traffic into igate.
        if (objname.charAt(8) != 'D') {
            // Index 8 is the second band column when the call has at most seven characters: a
            // one-letter band such as B leaves a space there, so a client is made, while a
            // two-letter band ending in D, such as AD, gets none.
            final ciPropMap nprops = new ciPropMap();
            // Starting from rptrconfig carries over position, comment and DataExtension; Delay and
            // Symbol are then overridden and the object timestamp is dropped.
            nprops.putAll(rptrconfig);
            nprops.setProperty("ClientType", "IGate");
            nprops.setProperty("Delay", Long.valueOf(30));
            nprops.remove("TimeStamp");
            // The call from the first six columns is joined by a hyphen to everything from column
            // 7 on, so the band letter becomes the suffix after the hyphen.
            nprops.setProperty("stationCall", objname.substring(0, 6).trim() + '-' + objname.substring(7));
            nprops.setProperty("PacketInterface", "DPRS");
            nprops.setProperty("DontSendPositsToRF", Boolean.valueOf(true));
            nprops.setProperty("MaxLocalDigis", Integer.valueOf(1));
            // This is call plus band in 8 columns, e.g. "RALMELOR  B". It is the same form as the
            // IntfName given to the D-RATS serial interface, so the two must stay in step.
            nprops.setProperty("IntfName", objname.substring(0, 8));
            nprops.setProperty("FullFeed", Boolean.valueOf(true));
            nprops.setProperty("Symbol", "D&");
            InternalClientRcv.createInternalClient(nprops);
        }
    }

    // Needs a 3 to 6 character callsign, otherwise it logs and produces no APRS setup at all. It
    // then starts duplicate processing, creates the object generator, publishes repeater objects,
    // and starts either the components listed in a javAPRSSrvr properties file or a fixed default
    // set of upstream dialer, listeners, serial interfaces and auxiliary clients.
    private static void configureAPRS(final ciPropMap props) {
        //setup APRS
        if (!props.containsKey("callsign")) {
            classlogger.warning("Callsign property must be set for DPRS IGate.  No APRS info generated.");
            return;
        }
        final String callsign = props.getProperty("callsign").trim().toUpperCase(Locale.US);
        if (callsign.length() > 6 || callsign.length() < 3) {
            classlogger.log(java.util.logging.Level.WARNING, "{0} is invalid length.  No APRS info generated.", callsign);
            return;
        }
        ObjectGenerator og;
        final ciPropMap srvrconfig = new ciPropMap();
        if (props.containsKey("javAPRSSrvr")) {
            //setup javAPRSSrvr
            try (InputStream is = Files.newInputStream(Paths.get(props.getProperty("javAPRSSrvr")))) {
                srvrconfig.load(is);
            } catch (final Exception e) {
                classlogger.log(java.util.logging.Level.SEVERE, "Unable to load " + props.getProperty("javAPRSSrvr"), e);
            }
        } else {
            //no APRS server, turn dupe check off
            srvrconfig.setProperty("DupeCheckDisable", Boolean.TRUE);
            srvrconfig.setProperty("History", Long.valueOf(-1));
        }
        // A serverCall from the server file is kept; otherwise N0CALL becomes N0CALL-GS.
        srvrconfig.putIfAbsent("serverCall", callsign.concat("-GS"));
        //start deduping
        DupeProcessing.init(srvrconfig);

        //start APRS object interface for D-STAR repeaters
        final ciPropMap ogconfig = new ciPropMap();
        ogconfig.setProperty("ClientType", "objects");
        ogconfig.setProperty("stationCall", callsign + "-S");
        ogconfig.setProperty("SendInterval", props.getProperty("RptrObjectInterval", Long.valueOf(20L)));
        // RptrObjectInterval defaults to 20; zero or less, which parseIrcddbGatewayConfig sets for
        // a nonzero gatewayType, leaves og null, so no repeater objects are sent while IGate
        // clients are still created.
        og = ogconfig.getProperty("SendInterval", Long.valueOf(20)) > 0 ? (ObjectGenerator) InternalClientRcv.createInternalClient(ogconfig) : null;

        if (DStarController != null) {
            //create D-PRSGW compatible D-STAR objects
            final ArrayList<ObjectGenerator.ObjectWrapper> owlist = new ArrayList<>();

            //setup D-STAR repeater objects
            props.subMap("repeaterid", "repeaterie").forEach((final String k, final Object v) -> {
                // The range stops just before repeaterie, which covers every key starting with
                // repeaterid; the prefix is cut off and the rest upper-cased, so repeateridb gives
                // B.
                setupAPRSRepeater(callsign, props, og, k.substring("repeaterid".length()).toUpperCase(Locale.US), v, owlist);
            });
            //set object wrapper in D-STAR controller
            owlist.forEach(DStarController::SetObjectWrapper);
        }

        //setup APRS objects for non-D-STAR repeaters
        props.subMap("nrepeaterid", "nrepeaterie").forEach((final String k, final Object v) -> {
            // Same key handling for nrepeaterid, but a null owlist marks these as non-D-STAR
            // objects never handed to the controller.
            setupAPRSRepeater(callsign, props, og, k.substring("nrepeaterid".length()).toUpperCase(Locale.US), v, null);
        });

        // A server file takes over the rest of setup in the order log ports, serial interfaces,
        // clients, listeners, upstream dialers, and the return skips every default below.
        if (props.containsKey("javAPRSSrvr")) {
            //start javAPRSSrvr components with configured properties
            srvrconfig.getPropertiesString("LogPorts").ifPresent((String s) -> {
                LogPort.createLogPorts(s);
            });
            srvrconfig.getPropertiesString("SerialPorts").ifPresent((String s) -> {
                SerialIntf.createSerialInterfaces(s);
            });
            srvrconfig.getPropertiesString("Clients").ifPresent((String s) -> {
                InternalClientRcv.createInternalClients(s);
            });
            srvrconfig.getPropertiesString("ListenerPorts").ifPresent((String s) -> {
                PortListener.createListeners(s);
            });
            UpstreamDialer.createUpstreamDialers(srvrconfig.getProperties("UpstreamServers"), true);
            return;
        }

        ciPropMap outconfig = new ciPropMap();
        // Defaults to two D-PRSGW hubs on port 14580; parseIrcddbGatewayConfig replaces it when
        // the gateway file names an APRS host.
        outconfig.setProperty("UpstreamServers", props.getProperty("upstreamHubs", "DPRSGW-1.dstarusers.org:14580;DPRSGW-2.dstarusers.org:14580"));
        outconfig.setProperty("Bidirectional", Boolean.valueOf(true));
        new UpstreamDialer(outconfig);

        //start ports
        for (final String nicaddr : props.getProperties("noEchoPorts", new String[]{"127.0.0.1:10152"})) {
            if (nicaddr.trim().isEmpty()) {
                continue;
            }
            final ciPropMap localport = new ciPropMap();
            localport.setProperty("PortType", "TCP");
            if (nicaddr.lastIndexOf(':') >= 0) {
                localport.setProperty("NICAddress", nicaddr.substring(0, nicaddr.lastIndexOf(':')));
                localport.setProperty("NICPort", nicaddr.substring(nicaddr.lastIndexOf(':') + 1));
            } else {
                localport.setProperty("NICPort", nicaddr);
            }
            // These no-echo ports take the full feed without server adjuncts, the reverse of the
            // IGate ports below.
            localport.setProperty("ServerAdjuncts", Boolean.valueOf(false));
            localport.setProperty("FullFeed", Boolean.valueOf(true));
            PortListener.createListener(localport);
        }

        for (final String nicaddr : props.getProperties("IGatePorts", new String[]{"127.0.0.1:14580"})) {
            if (nicaddr.trim().isEmpty()) {
                continue;
            }
            final ciPropMap localport = new ciPropMap();
            localport.setProperty("PortType", "TCP");
            if (nicaddr.lastIndexOf(':') >= 0) {
                localport.setProperty("NICAddress", nicaddr.substring(0, nicaddr.lastIndexOf(':')));
                localport.setProperty("NICPort", nicaddr.substring(nicaddr.lastIndexOf(':') + 1));
            } else {
                localport.setProperty("NICPort", nicaddr);
            }
            localport.setProperty("ServerAdjuncts", Boolean.valueOf(true));
            localport.setProperty("FullFeed", Boolean.valueOf(false));
            PortListener.createListener(localport);
        }

        for (final String nicaddr : props.getProperties("statusPorts", new String[]{"127.0.0.1:14501"})) {
            if (nicaddr.trim().isEmpty()) {
                continue;
            }
            final ciPropMap localport = new ciPropMap();
            localport.setProperty("PortType", "Status");
            if (nicaddr.lastIndexOf(':') >= 0) {
                localport.setProperty("NICAddress", nicaddr.substring(0, nicaddr.lastIndexOf(':')));
                localport.setProperty("NICPort", nicaddr.substring(nicaddr.lastIndexOf(':') + 1));
            } else {
                localport.setProperty("NICPort", nicaddr);
            }
            localport.setProperty("XSLName", "internal");
            localport.setProperty("DetailXSLName", "internal");
            PortListener.createListener(localport);
        }

        // Serial interfaces and auxiliary IGate clients come from the monitor's own properties
        // only on this default path.
        SerialIntf.createSerialInterfaces(props.getProperties("SerialPorts"));
        InternalClientRcv.createInternalClients(props.getProperties("AuxIGates"));
    }

    // Lower band edges in MHz, tested from the highest down so the first match names the band:
    // 145.67 is below 220 but at least 144, giving 2m.
    private static final BigDecimal b23cm = BigDecimal.valueOf(1200L);
    private static final BigDecimal b70cm = BigDecimal.valueOf(420L);
    private static final BigDecimal b125cm = BigDecimal.valueOf(220L);
    private static final BigDecimal b2m = BigDecimal.valueOf(144L);
    private static final BigDecimal b6m = BigDecimal.valueOf(50L);
    private static final BigDecimal b10m = BigDecimal.valueOf(28L);
    private static final BigDecimal nmTokm = BigDecimal.valueOf(1852L, 3);//kilometers per nautical mile

    // Reads an ircDDB gateway key=value file and writes into the shared map everything later
    // startup needs: callsign, upstream hubs, ICOM controller address and port, the serial port
    // base, and one repeaterID or nrepeaterID entry per configured band. Gateway APRS enabled, a
    // callsign outside 3 to 6 characters, or a non-ICOM repeater without D-RATS ends the process
    // with status 1.
    @SuppressWarnings("AssignmentToMethodParameter")
    private static void parseIrcddbGatewayConfig(final ciPropMap retmap) {
        final ciPropMap configmap = new ciPropMap();
        //get gateway config
        try (Reader configreader = Files.newBufferedReader(Paths.get(retmap.getProperty("ircddbgatewayconfig")), StandardCharsets.UTF_8)) {
            // The file is parsed with java.util.Properties rules, then copied key by key into a
            // ciPropMap so its getters with typed defaults can be used.
            Properties inprops = new Properties();
            inprops.load(configreader);
            inprops.forEach((k, v) -> {
                configmap.put(k.toString(), v);
            });
        } catch (final Exception e) {
            classlogger.log(java.util.logging.Level.SEVERE, "Unable to read " + Paths.get(retmap.getProperty("ircddbgatewayconfig")).toString(), e);
            System.exit(1);
        }
        if (configmap.getProperty("aprsEnabled", Integer.valueOf(0)) != 0) {
            classlogger.severe("Disable ircddb gateway APRS!");
            System.exit(1);
        }
        final String callsign = configmap.getProperty("gatewayCallsign", "").trim().toUpperCase(Locale.US);
        if (callsign.length() < 3 || callsign.length() > 6) {
            classlogger.severe("Callsign must be 3 - 6 characters!");
            System.exit(1);
        }
        retmap.setProperty("callsign", callsign);
        retmap.setProperty("DStarUsers", Boolean.valueOf(false));//disable dstar-users gateway if enabled.
        // A non-blank APRS host replaces upstreamHubs with host:port, the port defaulting to
        // 14580.
        if (!configmap.getProperty("aprsHostname", "").trim().isEmpty()) {
            retmap.setProperty("upstreamHubs",
                    configmap.getProperty("aprsHostname")
                    + ':' + configmap.getProperty("aprsPort", "14580").trim());
        }
        String sportstr = retmap.getProperty("serialPort", "127.0.0.1:24580");
        InetSocketAddress tspisa = null;
        try {
            if (sportstr.length() > 0) {
                if (sportstr.indexOf(':') > 0) {
                    tspisa = new InetSocketAddress(sportstr.substring(0, sportstr.indexOf(':')), Integer.parseUnsignedInt(sportstr.substring(sportstr.indexOf(':') + 1)));
                } else {
                    tspisa = new InetSocketAddress(Integer.parseUnsignedInt(sportstr));
                }
            }
        } catch (final NumberFormatException e) {
            // A non-numeric port leaves spisa null, so no D-RATS interface gets TCPPorts and the
            // later serialPort rewrite is skipped.
            classlogger.log(java.util.logging.Level.WARNING, "Unable to create serialPort address " + sportstr, e);
        }
        final InetSocketAddress spisa = tspisa;
        // Each D-RATS repeater takes the next port from here: starting at 24580, the first gets
        // 24580, the second 24581, and serialPort then moves on to 24582.
        final AtomicInteger iport = new AtomicInteger(spisa == null ? 0 : spisa.getPort());
        // Every key starting with repeater falls in this range, since repeates is the next prefix
        // after it.
        final SortedMap<String, Object> rptrsMap = configmap.subMap("repeater", "repeates");
        //setup D-STAR repeaters
        rptrsMap.entrySet().stream().filter((final Map.Entry<String, Object> e) -> {
            // Only repeaterBand keys with a non-empty value count, and the repeater number is the
            // key's last character alone, so repeaterBand1 gives 1.
            return e.getKey().toLowerCase(Locale.US).startsWith("repeaterband") && !e.getValue().toString().trim().isEmpty();
        }).map((final Map.Entry<String, Object> e) -> {
            return e.getKey().substring(e.getKey().length() - 1);
        }).forEach((final String rptrnum) -> {
            String repeaterIDKey = "repeaterID";
            // Type 1 is an ICOM repeater; each such entry overwrites CtrlrIP and UDPPort, so with
            // several the last in key order remains, and its band is published under repeaterID.
            if (rptrsMap.get("repeaterType".concat(rptrnum)).toString().equals("1")) {
                //ICOM
                retmap.setProperty("CtrlrIP", rptrsMap.get("repeaterAddress".concat(rptrnum)).toString().trim());
                retmap.setProperty("UDPPort", Integer.valueOf(rptrsMap.get("repeaterPort".concat(rptrnum)).toString().trim()));
            } else {
                //non-ICOM
                repeaterIDKey = "nrepeaterID";
                // Other types go under nrepeaterID; only one-character bands, the voice ports, get
                // a D-RATS link, while longer band IDs just get the object entry below.
                final String ID = rptrsMap.get("repeaterBand".concat(rptrnum)).toString().trim();
                if (ID.length() == 1 && !rptrsMap.get("repeaterType".concat(rptrnum)).toString().trim().equals("1")) {
                    //D-RATS enabled D-STAR repeater
                    if (configmap.getProperty("dratsEnabled", Integer.valueOf(0)) == 0) {
                        classlogger.severe("D-RATS must be enabled for non-Icom repeaters!");
                        System.exit(1);
                    }
                    final int rptrPort = Integer.valueOf(rptrsMap.get("repeaterPort".concat(rptrnum)).toString().trim());
                    //check connectivity to repeater
                    try (Socket tsock = new Socket("127.0.0.1", rptrPort)) {
                        try {
                            //hold the connection for one second
                            TimeUnit.SECONDS.sleep(1);
                        } catch (final InterruptedException ie) {
                            //fall through
                        }
                    } catch (final Exception e) {
                        //repeater not enabled
                        classlogger.log(java.util.logging.Level.WARNING, "Repeater " + ID + " is not D-RATS enabled.", e);
                        return;
                    }
                    ciPropMap nprops = new ciPropMap();
                    // Callsign padded to seven columns plus band, so N0CALL with B gives "N0CALL
                    // B", the same IntfName as the IGate client setupAPRSRepeater builds.
                    nprops.setProperty("IntfName", String.format("%1$-7s%2$s", callsign, ID));
                    nprops.setProperty("Class", "net.ralmelor.serintf.TCPIntf");
                    nprops.setProperty("SerialIPAddress", "127.0.0.1");
                    nprops.setProperty("SerialIPPort", Integer.valueOf(rptrPort));
                    nprops.setProperty("RFTransmit", Boolean.TRUE);
                    nprops.setProperty("RFSpeed", Long.valueOf(900));
                    if (spisa != null) {
                        if (spisa.getAddress().isAnyLocalAddress()) {
                            nprops.setProperty("TCPPorts", Integer.valueOf(iport.getAndIncrement()));
                        } else {
                            nprops.setProperty("TCPPorts", spisa.getAddress().getHostAddress() + ':' + iport.getAndIncrement());
                        }
                    }
                    SerialIntf.createSerialInterface(nprops);
                }
            }
            //determine repeater location and comment
            StringJoiner comment = new StringJoiner(" ");
            // A zero frequency adds nothing, so the comment is then the empty string.
            comment.setEmptyValue("");
            // Commas count as decimal points and trailing zeros are dropped; a whole number such
            // as 145 or 145.000 then gets three decimals, 145.000, while 145.6700 becomes 145.67.
            // A non-numeric value throws NumberFormatException out of this method.
            BigDecimal frequency = new BigDecimal(configmap.getProperty("frequency".concat(rptrnum), "0.0").trim().replace(',', '.')).stripTrailingZeros();
            if (frequency.scale() <= 0) {
                frequency = frequency.setScale(3);
            }
            // Below 28 MHz no band word is added, but Voice or Data and the frequency still are.
            if (frequency.compareTo(BigDecimal.ZERO) != 0) {
                if (frequency.compareTo(b23cm) >= 0) {
                    comment.add("23cm");
                } else if (frequency.compareTo(b70cm) >= 0) {
                    comment.add("70cm");
                } else if (frequency.compareTo(b125cm) >= 0) {
                    comment.add("1.25m");
                } else if (frequency.compareTo(b2m) >= 0) {
                    comment.add("2m");
                } else if (frequency.compareTo(b6m) >= 0) {
                    comment.add("6m");
                } else if (frequency.compareTo(b10m) >= 0) {
                    comment.add("10m");
                }
                // Voice or Data follows the band ID length, the same one-character rule that picks
                // D-RATS links above.
                if (rptrsMap.get("repeaterBand".concat(rptrnum)).toString().trim().length() == 1) {
                    comment.add("Voice");
                } else {
                    comment.add("Data");
                }
                comment.add(frequency.toPlainString().concat("MHz"));
                //offset
                if (rptrsMap.get("repeaterBand".concat(rptrnum)).toString().trim().length() == 1) {
                    // Only voice ports show an offset: 0.6 gives +0.6MHz, -0.6 gives -0.6MHz, and
                    // zero is left out, so a full comment reads 2m Voice 145.67MHz -0.6MHz.
                    final BigDecimal offset = new BigDecimal(configmap.getProperty("offset".concat(rptrnum), "0.0").trim().replace(',', '.')).stripTrailingZeros();
                    if (offset.compareTo(BigDecimal.ZERO) > 0) {
                        comment.add("+" + offset.toPlainString() + "MHz");
                    } else if (offset.compareTo(BigDecimal.ZERO) < 0) {
                        comment.add(offset.toPlainString().concat("MHz"));
                    }
                }
            }
            // Publishes under repeaterID or nrepeaterID plus the band, e.g. repeaterIDB, the four
            // values setupAPRSRepeater reads by index 0 to 3. Range is kilometres cut down to
            // whole nautical miles, at least 1: 30 km gives 16 since 30/1.852 is about 16.2, and 1
            // km gives 0, raised to 1.
            retmap.setProperties(repeaterIDKey.concat(rptrsMap.get("repeaterBand".concat(rptrnum)).toString().trim()),
                    new String[]{
                        configmap.getProperty("latitude".concat(rptrnum), "").trim().replace(',', '.'),
                        configmap.getProperty("longitude".concat(rptrnum), "").trim().replace(',', '.'),
                        new BigDecimal(configmap.getProperty("rangeKms".concat(rptrnum), "1").trim()).divideToIntegralValue(nmTokm).setScale(0).max(BigDecimal.ONE).toPlainString(),
                        comment.toString()
                    });
        });
        // serialPort is moved past every port handed to D-RATS interfaces, in the same wildcard or
        // host:port form.
        if (spisa != null) {
            if (spisa.getAddress().isAnyLocalAddress()) {
                retmap.setProperty("serialPort", Integer.valueOf(iport.get()));
            } else {
                retmap.setProperty("serialPort", spisa.getAddress().getHostAddress() + ':' + iport.get());
            }
        }
        if (retmap.containsKey("CtrlrIP")) {
            //find interface address for ICOM
            try {
                retmap.setProperty("GWIntf", NetworkInterface.getByInetAddress(InetAddress.getByName(configmap.getProperty("icomAddress", "172.16.0.20").trim())).getName());
                retmap.setProperty("serialPort", "127.0.0.1:" + iport);
            } catch (final Exception e) {
                classlogger.log(java.util.logging.Level.SEVERE, "Failed to find interface for " + configmap.getProperty("icomAddress", "172.16.0.20"), e);
            }
        }
        // A nonzero gatewayType sets RptrObjectInterval to 0, which makes configureAPRS create no
        // object generator.
        if (configmap.getProperty("gatewayType", Integer.valueOf(0)) != 0) {
            retmap.setProperty("RptrObjectInterval", Integer.valueOf(0));//disable internal generation of D-STAR repeater objects
        }
    }
}

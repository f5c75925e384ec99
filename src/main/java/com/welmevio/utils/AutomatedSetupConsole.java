/*
 * Holds one public mutable long, starting at zero, for callers to update directly.
 */
package com.welmevio.utils;

import com.welmevio.adrd_m4_100.EthernetToSerialTransport;
import com.welmevio.device.impl.EnsureDeviceIsNotRunning;
import com.welmevio.framework.spec.dependence.DependenceManager;
import com.welmevio.framework.spec.dependence.VersionDependenceManagement;
import com.welmevio.lantronix.LantronixDiscovererExecutor;
import com.welmevio.os.OSManager;
import com.welmevio.os.spec.NetworkManagement;
import com.welmevio.reader.impl.welmevio.ADRD50Support;
import com.welmevio.spec.code.WelmevioCode;
import com.welmevio.spec.code.WelmevioCodeException;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceSetter;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.discovery.WelmevioDiscoveryProtocol;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.device.discovery.NetworkDeviceSetter;
import com.welmevio.spec.product.WelmevioProductManager;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.RFIDReaderException;
import com.welmevio.spec.reader.ReaderManager;
import com.welmevio.util.CodeUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.net.NetworkSettings;
import com.welmevio.util.net.NetworkUtil;
import com.welmevio.util.tree.TreeNode;
import com.thingmagic.Reader;
import com.thingmagic.SerialReader;
import com.thingmagic.SerialTransport;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.ihg.util.GenericVersion;

import snaq.util.jclap.CLAParser;
import snaq.util.jclap.OptionException;

/**
 * Utility console that automates the RF module configuration process.
 *
 */
public class AutomatedSetupConsole extends ConsoleSupport {

    /**
     * Maps each discovered MAC address string to the address its reply came from. It stays the
     * initial empty map when discovery in the constructor throws, because the failed call never
     * assigns it.
     */
    protected Map<String, InetAddress> deviceCandidates = new HashMap<String, InetAddress>();

    /**
     * The implicit ConsoleSupport constructor has already run, so the clReader and clWriter passed
     * to each Command are set. Every CMD created here is an inner instance bound to this console.
     */
    public AutomatedSetupConsole() {
        {
            try {
                // On each accepted interface, discovery normally ends only after a receive waits
                // 1500 ms with no reply, so construction blocks for at least that long per
                // interface.
                deviceCandidates = getAvailableDevices();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            ConsoleSupport.CMD cmd = new ConsoleSupport.CMD("quit");
            addCommand(cmd, new Command(cmd, clReader, clWriter) {
                public Object execute() throws IOException {
                    System.out.println("Exiting...");
                    // System.exit runs registered shutdown hooks, including the one main adds to
                    // call stop, so the return below is never reached.
                    System.exit(0);
                    return null;
                }
            });
            cmd = new ConsoleSupport.CMD("exit");
            addCommand(cmd, new Command(cmd, clReader, clWriter) {
                public Object execute() throws IOException {
                    // Works the same as quit. Inside init's prompts, readLine catches both words
                    // and they only cancel the prompt instead of exiting.
                    System.out.println("Exiting...");
                    System.exit(0);
                    return null;
                }
            });
            cmd = new ConsoleSupport.CMD("reload");
            addCommand(cmd, new Command(cmd, clReader, clWriter) {
                public Object execute() throws IOException {
                    try {
                        // Replaces the whole map, so devices that stopped answering drop out. If
                        // discovery throws, the previous map is kept.
                        deviceCandidates = getAvailableDevices();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
            cmd = new ConsoleSupport.CMD("show");
            addCommand(cmd, new Command(cmd, clReader, clWriter) {
                public Object execute() throws IOException {
                    // An empty map prints nothing after the colon.
                    out.println("Available comm modules addresses: " + getModules(deviceCandidates));
                    out.flush();
                    return null;
                }
            });
            cmd = new ConsoleSupport.CMD("init");
            addCommand(cmd, new Command(cmd, clReader, clWriter) {
                public Object execute() throws IOException {
                    try {
                        out.println("Available comm modules addresses: " + getModules(deviceCandidates));
                        out.println("Type device address:");
                        out.flush();

                        // A line of exit or quit sets goBack, so the command returns null and run
                        // prints nothing.
                        ReadLine line = readLine(in);
                        if (line.goBack) return null;
                        String address = line.line;
                        // A literal IP address is parsed without a lookup, while a host name is
                        // resolved. A failed lookup lands in the UnknownHostException handler. The
                        // typed address is not checked against deviceCandidates.
                        InetAddress inet = InetAddress.getByName(address);

                        out.println("Type device welmevio code (ex. 0090501):");
                        out.flush();

                        line = readLine(in);
                        if (line.goBack) return null;
                        String codeText = line.line;
                        // A malformed code ends in the WelmevioCodeException handler.
                        WelmevioCode code = CodeUtil.parseCode(codeText);

                        // Printed without a newline; the "Found" printed by saveCommModuleConf
                        // completes this line.
                        out.print("[" + inet + "] Looking up network device...");
                        out.flush();
                        NetworkDevice nd = null;
                        // First lookup of the typed address. A null result stops with the error
                        // banner.
                        nd = DeviceManager.getGlobal().getDeviceDiscoverer().getNetworkDevice(
                                address, true, null
                        );
                        if (nd == null) {
                            out.println("[" + inet + "] Unable to identify NetworkDevice from address: " + inet);
                            printError(out);
                            return null;
                        }

                        // applyParams in saveCommModuleConf needs a NetworkDeviceSetter, so other
                        // device types stop here before that cast.
                        if (!(nd instanceof NetworkDeviceSetter)) {
                            out.println("[" + inet + "] NetworkDevice cannot configure itself.");
                            printError(out);
                            return null;
                        }

                        //First at all, save comm module settings
                        if(!saveCommModuleConf(inet, nd, code)) {
                            out.println("[" + inet + "] Unable to charge comm module settings at address: " + inet);
                            printError(out);
                            return null;
                        }

                        // Pauses 5000 ms after the settings are applied and before the address is
                        // looked up again. An interruption reaches the generic Exception handler.
                        Thread.sleep(5000);

                        //Now retrieve new Device config
                        nd = DeviceManager.getGlobal().getDeviceDiscoverer().getNetworkDevice(
                                address, false, null
                        );

                        // The Device is built from the address, not from nd. loadComplete is
                        // called only on DeviceSetter implementations.
                        Device d = DeviceUtil.getDeviceFromAddress(inet);
                        if (d == null) {
                            out.println("[" + inet + "] Unable to instantiate Device from address: " + inet);
                            printError(out);
                            return null;
                        }
                        if (d instanceof DeviceSetter) {
                            ((DeviceSetter) d).loadComplete();
                        }

                        // Printed before the spec is resolved, so it appears even when resolution
                        // fails below.
                        out.println("[" + inet + "] RF module firmware: " + d.getReader().getFirmware());
                        out.flush();

                        // The spec comes from the typed code, not from the device, and a code that
                        // resolves to null stops here.
                        DeviceSpec spec = WelmevioProductManager.getGlobal().getManagement().resolve(code);
                        if (spec == null) {
                            out.println("[" + inet + "] Unable to resolve DeviceSpec from: " + code);
                            printError(out);
                            return null;
                        }
                        out.println("[" + inet + "] Device spec: " + spec);
                        out.flush();

                        //We'll need to ensure device is not running and upgrade rf module if needed
                        RFIDReader reader = d.getReader();
                        // A false result ends the command with this message only, without the
                        // error banner.
                        if (!reader.init()) {
                            out.println("[" + inet + "] Reader cannot be initialized...");
                            out.flush();
                            return null;
                        }
                        // Applies only to an ADRD50Support reader whose internal ThingMagic
                        // SerialReader talks through EthernetToSerialTransport. Its Lantronix
                        // password is set to the complete code of the same code object that
                        // applyParams received.
                        if(reader instanceof ADRD50Support) {
                            Reader r = ((ADRD50Support)reader).getInternal();
                            if((r instanceof SerialReader)){
                                SerialReader sr = (SerialReader)r;
                                SerialTransport st = sr.getSerialTransport();
                                if(st instanceof EthernetToSerialTransport) {
                                    EthernetToSerialTransport etst = (EthernetToSerialTransport)st;
                                    etst.getLantronix().setPassword(code.getCompleteCode());
                                }
                            }
                        }
                        TreeNode<VersionDependenceManagement.DependenceNode> readerTree = null;
                        // The dependence tree lookup for the reader's node id runs inside
                        // EnsureDeviceIsNotRunning, and the value returned by start() is cast to
                        // the tree type that run() returns.
                        readerTree = (TreeNode<VersionDependenceManagement.DependenceNode>)
                                new EnsureDeviceIsNotRunning(d) {
                                    public Object run() throws Exception {
                                        return DependenceManager.getGlobal()
                                                .getManagementForTree("DEVICE")
                                                .getDependenceTreeForId(reader.getNodeId());
                                    }
                                }.start();
                        // A null tree for the reader's node id is the case that triggers an
                        // upgrade. A non-null tree goes to the else branch, which reports that no
                        // upgrade is needed.
                        if (readerTree == null) {
                            TreeNode<VersionDependenceManagement.DependenceNode>
                                    fullTree = DependenceManager
                                    .getGlobal()
                                    .getManagementForTree("DEVICE").getDependenceTree();
                            // Only level 1 of the full DEVICE tree is searched, for nodes whose
                            // class name equals the reader's.
                            Collection<TreeNode<VersionDependenceManagement.DependenceNode>>
                                    set = fullTree.getNodesForLevel(1);
                            TreeNode<VersionDependenceManagement.DependenceNode>
                                    candidate = null;
                            for (TreeNode<VersionDependenceManagement.DependenceNode> node : set) {
                                VersionDependenceManagement.DependenceNode dn =
                                        node.getNodeObject();
                                String classname = dn.getClassName();
                                // The reader's class name is the receiver, so a node with a null
                                // class name simply does not match.
                                if (reader.getClassName().equals(classname)) {
                                    out.println("Found candidate!");
                                    out.flush();
                                    //This is the reader node
                                    if (candidate == null) {
                                        candidate = node;
                                        continue;
                                    }
                                    GenericVersion cVersion =
                                            candidate.getNodeObject()
                                                    .getVersion();
                                    GenericVersion version = dn.getVersion();
                                    //We get the biggest possible version
                                    if (version.compareTo(cVersion) > 0) {
                                        candidate = node;
                                    }
                                }
                            }
                            if (candidate == null) {
                                out.println("[" + inet + "] Unable to resolve the required RF firmware version...");
                                out.flush();
                                printError(out);
                                return null;
                            }
                            //We've found it, apply it
                            String imageName =
                                    ReaderManager.getGlobal().getFirmwareManagement().getFWImageName(
                                            candidate.getNodeObject().getVersion().getCompleteVersion());
                            // The chosen node's complete version string selects the image name,
                            // and a null name stops with the error banner.
                            if (imageName == null) {
                                out.println("[" + inet + "] Unable to resolve required RF firmware for: " +
                                        candidate.getNodeObject().getVersion());
                                out.flush();
                                printError(out);
                                return null;
                            }
                            // The image is read through the system class loader, so it must be on
                            // the application classpath. A null stream means no such resource was
                            // found.
                            InputStream firmware = ClassLoader.getSystemResourceAsStream(imageName);
                            if (firmware == null) {
                                out.println("[" + inet + "] Unable to looad RF firmware image: " +
                                        candidate.getNodeObject().getVersion());
                                out.flush();
                                printError(out);
                                return null;
                            }
                            try {
                                // A second init check guards the load. An init failure and an
                                // RFIDReaderException both end with the error banner, and finally
                                // closes the image stream on every path out of the try.
                                if (!reader.init()) {
                                    out.println("[" + inet + "] Reader cannot be initialized. Aborting FW upgrade.");
                                    out.flush();
                                    printError(out);
                                    return null;
                                }
                                reader.loadFirmware(firmware);
                                out.println("[" + inet + "] FW upgraded successfully.");
                                out.flush();
                            } catch (RFIDReaderException e) {
                                e.printStackTrace();
                                printError(out);
                                return null;
                            } finally {
                                firmware.close();
                            }
                        } else {
                            out.println("[" + inet + "] RF module firmware does not need un upgrade.");
                            out.flush();
                        }

                        // Reached both after an upgrade and when none was needed.
                        printOK(out);

                        // run prints this returned line separator after the banner.
                        return "" + System.getProperty("line.separator");
                    } catch (UnknownHostException e) {
                        // UnknownHostException is a subclass of IOException, so it must be caught
                        // before the IOException clause. Here the banner is printed before the
                        // message, unlike the earlier checks.
                        printError(out);
                        out.println("Unable to parse device ip.");
                        throw new IOException(e);
                    } catch (IOException e) {
                        // Other IOExceptions, including END OF STREAM from readLine, are rewrapped
                        // with no banner. run reports them and then reads end of input as quit.
                        throw new IOException(e);
                    } catch (WelmevioCodeException e) {
                        printError(out);
                        out.println("Unable to parse code. Error msg: " + e.getMessage());
                        throw new IOException(e);
                    } catch (Exception e) {
                        // Anything else, such as an interrupted sleep or a RuntimeException, is
                        // wrapped in an IOException, so run reports it and keeps looping.
                        printError(out);
                        throw new IOException(e);
                    }
                }

                // Returns true whenever applyParams returns normally, and applyParams's exceptions
                // pass up to execute's handlers. Callers must already have checked that nd is a
                // NetworkDeviceSetter, or the cast throws ClassCastException.
                protected boolean saveCommModuleConf(InetAddress inet, NetworkDevice nd, WelmevioCode code)
                        throws Exception {
                    out.println("Found");
                    out.println("[" + inet + "] Starting initialization process.");
                    out.print("[" + inet + "] Saving communication parameters...");
                    out.flush();
                    NetworkDeviceSetter nds = (NetworkDeviceSetter)nd;
                    nds.applyParams(code);
                    out.println("Done");
                    out.flush();
                    return true;
                }
            });
        }
    }


    /**
     * Builds one entry per candidate, made of the InetAddress text followed by the MAC in brackets
     * and a space. Entries follow the HashMap's unspecified order.
     */
    private String getModules(Map<String, InetAddress> deviceCandidates) {
        StringBuffer sb = new StringBuffer();
        for (String mac : deviceCandidates.keySet()) {
            sb.append(deviceCandidates.get(mac) + "[" + mac + "] ");
        }
        return sb.toString();
    }

    /**
     * Writes the menu straight to System.out and leaves the prompt without a newline.
     */
    protected void printConsole() {
        System.out.println("Choose an option:");
        System.out.println("status - See status");
        System.out.println("show - Show device candidates");
        System.out.println("reload - Refresh device candidates");
        System.out.println("init - Initialize device");
        System.out.println("quit - Exit");
        System.out.print("AICConsole>");
    }

    /**
     * Prints each response contained in the given hex string.
     * @param response
     */
    public void inputRead(String response) {
        int index = 0;
        // Each pass cuts the string at the next "3c" found from index 3 on, so the piece's own
        // leading "3c" is not a cut point. For example, "3c01023c0304" prints "3c0102", and then
        // "3c0304" has no later "3c", so it is printed whole. A remainder of five characters or
        // fewer at the loop test is not printed.
        while (response.length() > 5) {
            index = response.indexOf("3c", 3);
            if (index == -1) {
                System.out.println("Response " + response);
                //This means this was the last read
                return;
            }
            System.out.println("Response " + response.substring(0, index));
            response = response.substring(index);
        }
    }

    /**
     * An OptionException prints usage and ends main before any discovery runs.
     */
    public static void main(String[] args) {
        final CLAParser parser = new CLAParser();
        try {
            parser.parse(args);
        } catch (OptionException ooe) {
            parser.printUsage(System.out, true);
            return;
        }

        try {
            final AutomatedSetupConsole start = new AutomatedSetupConsole();
            // The hook calls stop, so both quit or exit through System.exit and other normal JVM
            // shutdowns reach it.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    start.stop();
                }
            });
            start.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void executeAsTest() {
        try {
            // Builds a fresh console, with its own discovery, rather than using this one, and runs
            // its loop on the calling thread without the shutdown hook that main installs.
            final AutomatedSetupConsole app = new AutomatedSetupConsole();
            app.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges the replies from every accepted interface. When two interfaces hear the same MAC,
     * putAll keeps the later interface's address. An empty interface set returns an empty map.
     */
    public Map<String, InetAddress> getAvailableDevices() throws Exception {
        Map<String, InetAddress>
                m = new HashMap<String, InetAddress>();

        //Obtain interface list
        Set<String> names = OSManager.getGlobal().getNetworkManager()
                .getDevices(
                        new NetworkManagement.DeviceFilter() {
                            // Accepts only active, non-virtual interfaces that have an address
                            // with raw bytes present.
                            public boolean accepts(NetworkSettings ns) {
                                InetAddress address = ns.getAddress();
                                if (address == null || address.getAddress() == null)
                                    return false;
                                if (!ns.isActive() || ns.isVirtual())
                                    return false;
                                return true;
                            }
                        }
                );
        // Limited broadcast, sent to WelmevioDiscoveryProtocol.UDP_PORT from each local address.
        InetAddress remote = InetAddress.getByName("255.255.255.255");
        for (String name : names) {
            // Each interface's own address is passed to the executor as the local address for its
            // broadcast.
            NetworkSettings ns = OSManager.getGlobal().getNetworkManager().getSettings(name);
            InetAddress local = ns.getAddress();
            m.putAll((Map<String, InetAddress>) (
                    new LantronixDiscovererExecutor(local, remote, WelmevioDiscoveryProtocol.UDP_PORT, true, true) {
                        public Object run() throws Exception {
                            DatagramSocket socket = getSocket();
                            Map<String, InetAddress>
                                    m = new HashMap<String, InetAddress>();
                            // With a 256-byte buffer, DatagramSocket.receive truncates a longer
                            // datagram to 256 bytes.
                            DatagramPacket received = new DatagramPacket(new byte[256], 256);
                            // The timeout applies to each receive call, so collection goes on
                            // until 1500 ms pass with no reply.
                            socket.setSoTimeout(1500);
                            try {
                                do {
                                    socket.receive(received);
                                    if (received.getLength() > 0) {
                                        byte[] macBytes = NetworkUtil.getMacAddress(received);
                                        // Replies whose MAC cannot be extracted are ignored, and a
                                        // repeated MAC overwrites the earlier address.
                                        if (macBytes != null) {
                                            InetAddress addr = received.getAddress();
                                            m.put(NetworkUtil.getMacAddress(macBytes), addr);
                                        }
                                    }
                                } while (received.getLength() > 0);
                            } catch (SocketTimeoutException toe) {
                                //No more responses: discovery ends on timeout
                            }
                            return m;
                        }
                    }
            ).start());
        }
        return m;
    }
}

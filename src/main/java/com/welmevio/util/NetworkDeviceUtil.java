/*
 * Queries network devices for their firmware information over TCP and changes a device's IP
 * address. executeGetInfo connects to the discovery TCP port and sends a flush and a GetInfo
 * request on each attempt. It passes each reply to parseFirmwareInfo, which checks the header,
 * length and command bytes and validates the embedded code with a code factory before building a
 * FirmwareInfo. changeIp reads its inputs from a map keyed by the public string constants and, for
 * Lantronix devices, tries the change from each eligible local interface. The TCP timeout is read
 * once from global configuration and shared by the connect and every read.
 */
package com.welmevio.util;

import com.welmevio.lantronix.LantronixUtil;
import com.welmevio.os.OSManager;
import com.welmevio.os.OSUtil;
import com.welmevio.os.spec.NetworkManagement;
import com.welmevio.spec.code.WelmevioCodeFactory;
import com.welmevio.spec.code.WelmevioCodeManager;
import com.welmevio.spec.device.discovery.DeviceConnectException;
import com.welmevio.spec.device.discovery.WelmevioDiscoveryProtocol;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.model.FirmwareInfo;
import com.welmevio.util.net.NetworkSettings;
import com.welmevio.util.net.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.Set;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.HexStringX;
import net.ihg.util.StreamUtil;
import net.ihg.util.log.ClassLog;

public class NetworkDeviceUtil {

    /**
     * Read once at class initialization, with a default of 2000; Socket treats the value as
     * milliseconds, both as the connect limit and as the limit on each blocking read, and later
     * changes to the setting are not seen once the class is loaded.
     */
    private static final int tcpTimeout = ConfigurationHelper.getGlobal().getInt("com.welmevio.network.tcp.Timeout", 2000);
    private static final ClassLog log = ClassLog.getClassLog("[NETWORK]");

    /**
     * Keys into the parameter map that changeIp reads; TYPE, VERSION and NEW_ADDRESS are required
     * on every call, while MAC_ADDRESS and OLD_ADDRESS are read only for Lantronix devices.
     */
    public static final String NEW_ADDRESS = "NEW_ADDRESS";
    public static final String MAC_ADDRESS = "MAC_ADDRESS";
    public static final String TYPE = "TYPE";
    public static final String VERSION = "VERSION";
    public static final String OLD_ADDRESS = "OLD_ADDRESS";

    /**
     * Makes four attempts; the two-argument form shows how attempts, timeouts and failures map to
     * results.
     */
    public static FirmwareInfo executeGetInfo(InetAddress address) throws DeviceConnectException {
        return executeGetInfo(address, 4);
    }

    /**
     * Returns null rather than throwing on an unexpected connect failure, on a read timeout, or
     * when no attempt yields a parsable reply; a retries of zero or less sends nothing and returns
     * null after the warning.
     */
    public static FirmwareInfo executeGetInfo(InetAddress address, int retries) throws DeviceConnectException {
        FirmwareInfo fi = null;

        Socket socket = new Socket();
        int length = 0;
        boolean error = false;
        // Connect failures map to DeviceConnectException codes, 2 for a refused connection and 4
        // for a timeout; any other exception here, including one from setSoTimeout, is logged and
        // yields null.
        try {
            // Timeout is used when connecting and reading the socket
            socket.setSoTimeout(tcpTimeout);
            socket.connect(new InetSocketAddress(address, WelmevioDiscoveryProtocol.TCP_PORT), tcpTimeout);
        } catch (ConnectException e1) {
            error = true;
            if (log.isDebugEnabled()) {
                log.debug("Device[" + address + "] ConnectException1 connecting to: " + address);
            }
            throw new DeviceConnectException(2, e1);
        } catch (SocketTimeoutException e1) {
            error = true;
            if (log.isDebugEnabled()) {
                log.debug("Device[" + address + "] SocketTimeoutException1 connecting to: " + address);
            }
            throw new DeviceConnectException(4, e1);
        } catch (Exception e1) {
            error = true;
            log.error("Device[" + address + "] Error getting GetInfo command1: " + e1.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("", e1);
            }
            return null;
        } finally {
            // The socket is closed here only on failure; after a successful connect it stays open
            // for the request loop and is closed by the second finally.
            if (error && socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        try {

            OutputStream os = socket.getOutputStream();
            InputStream is = new BufferedInputStream(socket.getInputStream());

            // Beginning of the retry loop
            int i = retries;
            // The post-decrement runs the body exactly retries times; with 4, the test sees 4, 3,
            // 2 and 1, and the loop stops at 0.
            while (i-- > 0) {

                byte[] response = new byte[256];
                if (log.isDebugEnabled()) {
                    log.debug("executeGetInfo() sending GetInfo request...");
                }

                // Bytes left over from an earlier attempt are dropped first, so the following read
                // sees only the reply to this request.
                StreamUtil.discardBuffer(is);

                os.write(WelmevioDiscoveryProtocol.FLUSH_DATA);
                os.flush();

                os.write(WelmevioDiscoveryProtocol.GET_INFO_COMMAND);
                os.flush();

                // Gives the device time to answer before the read; a single read can still return
                // only part of a reply, which then fails parsing and leads to another attempt.
                Thread.sleep(100); // Blocking sleep()

                response = new byte[256]; // response buffer is filled with '0x00' on each retry
                length = is.read(response); // Blocking call, bounded by the socket timeout
                if (log.isDebugEnabled()) {
                    log.debug("Device[" + address + "] firmware info: " + HexStringX.printHex(response, 0, length));
                }

                // Another attempt follows only when nothing was read or the reply failed to parse;
                // a read timeout throws instead and ends all remaining attempts.
                if (length > 0) {
                    fi = parseFirmwareInfo(response, length);
                    if (fi != null) {
                        log.info("Device[" + address + "] found. Firmware: " + fi);
                        break;
                    }
                }
            } // End of the retry loop

        } catch (ConnectException e1) {
            // Listed ahead of SocketException because ConnectException extends it; this path
            // returns null, while other socket errors throw with code 8.
            if (log.isDebugEnabled()) {
                log.debug("Device[" + address + "] ConnectException2 connecting to: " + address);
            }
            return null;
        } catch (SocketTimeoutException e1) {
            // A read that exceeds tcpTimeout ends up here and gives null rather than an exception,
            // even if attempts remain.
            if (log.isDebugEnabled()) {
                log.debug("Device[" + address + "] SocketTimeoutException2 connecting to: " + address);
            }
            return null;
        } catch (SocketException e1) {
            if (log.isDebugEnabled()) {
                log.debug("SocketException2 connecting to: " + address);
            }
            throw new DeviceConnectException(8, e1);
        } catch (Exception e1) {
            // Any other failure, including an interrupted sleep, becomes code 1.
            log.error("Device[" + address + "] Error getting GetInfo command2: " + e1.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("", e1);
            }
            throw new DeviceConnectException(1, e1);
        } finally {
            // Runs on every exit from the request phase, including the early returns, so the
            // socket is closed after any successful connect.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (fi == null) {
            log.warn("Device[" + address + "] Unable to parse info packet from: " + address);
        }
        return fi;
    }

    /**
     * Missing required keys throw IllegalArgumentException, and a map value of the wrong type
     * throws ClassCastException at its cast; any type other than LANTRONIX passes these checks and
     * returns false without contacting the device.
     */
    public static boolean changeIp(final NetworkDevice nd, final Map realParams)
        throws Exception {

        boolean ret = false;

        final NetworkDevice.Type type = (NetworkDevice.Type) realParams.get(TYPE);
        if (type == null) {
            throw new IllegalArgumentException("MISSING DEVICE TYPE");
        }

        final NetworkDevice.Version version = (NetworkDevice.Version) realParams
                .get(VERSION);
        if (version == null) {
            throw new IllegalArgumentException("MISSING DEVICE VERSION");
        }

        final InetAddress address = (InetAddress) realParams
                .get(NEW_ADDRESS);
        if (address == null) {
            throw new IllegalArgumentException("MISSING DEVICE NEW ADDRESS");
        }

        if (NetworkDevice.Type.LANTRONIX.equals(type)) {
            final byte[] mac = (byte[]) realParams.get(MAC_ADDRESS);
            if (mac == null) {
                throw new IllegalArgumentException("MISSING DEVICE MAC ADDRESS");
            }

            // Candidate interfaces need an address that is not loopback and must be neither a
            // VMware nor a VirtualBox network; an empty set leaves the result false.
            Set<String> names = OSManager.getGlobal().getNetworkManager().getDevices(new NetworkManagement.DeviceFilter() {
                public boolean accepts(NetworkSettings ns) {
                    InetAddress address = ns.getAddress();
                    if (address == null || address.getAddress() == null) {
                        return false;
                    }
                    return !NetworkUtil.isLoopback(address) && !OSUtil.isVMWareNetwork(ns) && !OSUtil.isVirtualBoxNetwork(ns);
                }
            });

            for(String name : names) {

                // A failure on one interface, including a missing OLD_ADDRESS thrown inside this
                // try, is only logged, so the loop moves on and the method still returns normally.
                try {

                    NetworkSettings settings = OSManager.getGlobal().getNetworkManager().getSettings(name);
                    InetAddress local = settings.getAddress();

                    InetAddress oldAddress = (InetAddress) realParams.get(OLD_ADDRESS);
                    if (oldAddress == null) {
                        throw new IllegalArgumentException("MISSING DEVICE OLD ADDRESS");
                    }

                    // ret is reassigned on every pass, so the value returned is that of the last
                    // interface tried, and the change is attempted from each interface even after
                    // one succeeds.
                    ret = LantronixUtil.changeIP(nd.getModel(), local, oldAddress, LantronixUtil.PORT, mac, address);
                    if (ret) {
                        log.info("Device[" + oldAddress + "] IP changed to "
                            + address);
                    } else {
                        log.info("Unnable to change IP for device[" + oldAddress	+ "]");
                    }

                } catch (Exception e) {
                    log.error("Error changing IP: " + e.getMessage());
                    if (log.isDebugEnabled()) {
                        log.debug("", e);
                    }
                }

            }

        }



        return ret;

    }

    /**
     * Reply layout: header byte matching the request, message length, command byte, then the code,
     * version and revision. A reply whose bytes read (length) end before the revision of its
     * message length is rejected.
     */
    public static FirmwareInfo parseFirmwareInfo(byte[] data, int length) {

        // This single check guards every index read later: data must be at least
        // GET_INFO_RESPONSE_LENGTH long, and the bytes read must reach
        // GET_INFO_RESPONSE_DATA_INDEX plus the message length; data[1] is a signed byte, so it
        // ranges from -128 to 127.
        if (data == null || data.length < WelmevioDiscoveryProtocol.GET_INFO_RESPONSE_LENGTH || length < WelmevioDiscoveryProtocol.GET_INFO_RESPONSE_DATA_INDEX + data[1]) {
            log.warn("parseFirmwareInfo() invalid response: " + HexStringX.printHex(data, 0, length));
            // Bytes 3 and 4 are logged as a status only when at least five bytes arrived.
            if (length >= 5) {
                log.warn("parseFirmwareInfo() response status: " + HexStringX.printHex(data, 3, 2));
            }
            return null;
        }

        // A valid reply echoes the first byte of the request as its header.
        if (WelmevioDiscoveryProtocol.GET_INFO_COMMAND[0] != data[0]) {
            log.warn("parseFirmwareInfo() invalid info response: " + HexStringX.printHex(data, 0, length));
            log.warn("parseFirmwareInfo() invalid header: " + data[0]);
            return null;
        }

        if (data[1] < WelmevioDiscoveryProtocol.GET_INFO_MIN_DATA_LENGTH) {
            if (log.isDebugEnabled()) {
                log.debug("parseFirmwareInfo() invalid length response: " + HexStringX.printHex(data, 0, length));
                log.debug("parseFirmwareInfo() invalid response length: " + data[1]);
            }
            return null;
        }

        if (WelmevioDiscoveryProtocol.INFO_COMMAND != data[2] && WelmevioDiscoveryProtocol.INFO_COMMAND2 != data[2]) {
            log.warn("parseFirmwareInfo() invalid response: " + HexStringX.printHex(data, 0, length));
            log.warn("parseFirmwareInfo() invalid response command: " + data[2]);
            return null;
        }

        FirmwareInfo fi = new FirmwareInfo();
        // The message length counts the code plus the trailing version and revision bytes; with
        // data index D and a length byte of 8, the code is the 6 bytes from D to D+5, the version
        // is at D+6 and the revision at D+7, and the first check already required at least D+8
        // bytes read.
        int msgLength = data[1];
        int codeLength = msgLength - 2;
        String code = HexStringX.printHex(data, WelmevioDiscoveryProtocol.GET_INFO_RESPONSE_DATA_INDEX, codeLength);

        // The code is kept only if a registered factory claims it and also validates it; otherwise
        // the result is null, and executeGetInfo then makes another attempt if any remain.
        WelmevioCodeFactory factory = WelmevioCodeManager.getGlobal().getFactoryForCode(code);
        if (factory == null) {
            log.warn("parseFirmwareInfo() unable to found a code factory for: " + code);
            return null;
        }
        if (!factory.validate(code)) {
            log.warn("parseFirmwareInfo() unable to parse code: " + code);
            return null;
        }

        fi.setWelmevioCode(code);

        fi.setFirmwareVersion(data[WelmevioDiscoveryProtocol.GET_INFO_RESPONSE_DATA_INDEX + msgLength - 2]);
        fi.setFirmwareRevision(data[WelmevioDiscoveryProtocol.GET_INFO_RESPONSE_DATA_INDEX + msgLength - 1]);

        return fi;
    }


    /**
     * Delegates entirely to the device object; nothing else in this class, including tcpTimeout,
     * takes part.
     */
    public static FirmwareInfo resolveFirmwareByTelnet(NetworkDevice nd)
        throws DeviceConnectException {
        return nd.figureOutFirmware();
    }

}

package com.welmevio.impl.device;

import com.welmevio.reader.impl.thingmagic.ThingMagicOEM;
import com.welmevio.spec.code.WelmevioCode;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceSerialMgm;
import com.welmevio.util.CodeUtil;
import com.welmevio.util.net.NetworkUtil;

import net.ihg.util.log.ClassLog;

/**
 * 
 * Implementation of serial identification based on the MAC address of the device.
 * <p>
 * This serial will be formed like: <em>&lt;device code&gt;::MAC</em>
 * <p>
 * Exceptions thrown by this class:
 * <ul>
 * 	<li><em>17</em>: Unexpected error retrieving device serial number. See exception for details.</li>
 * 	<li><em>18</em>: Error while retrieving serial number from ThingMagic reader.</li>
 * 	<li><em>19</em>: Device to get serial from is null</li>
 * 	<li><em>20</em>: The device does not have an associated MCU. No way to get the appropriate serial</li>
 * 	<li><em>21</em>: The device does not have an associated MCU network device. No way to get the MAC to build the serial</li>
 * </ul>
 */
public class MacBasedDeviceSerialMgm implements DeviceSerialMgm {
	
	/* Logger */
	private static final ClassLog log = ClassLog.getClassLog("device");
	
	
	/**
	 * Constructs a new instance of this class
	 */
	public MacBasedDeviceSerialMgm() {
		super();
	}
	
	
	@Override
	public String getSerial(Device d) throws DeviceException {
		// Thrown before the try, so it reaches the caller as code 19 and is not wrapped.
		if(d==null) throw new DeviceException(19);
		try {
			// The device's own MAC is used when present. The fallbacks below run only when it is
			// null.
			byte mac[] = d.getMac();
			if(mac==null) {
				// For series 10, the reader's serial is returned as is, without the device code
				// prefix.
				if(CodeUtil.isTechSeries(d.getSpec(), "10")) {
					/* This is a ThingMagic reader. Retrieve the serial from the device */
					ThingMagicOEM r = (ThingMagicOEM) d.getReader();
					try {
						/* Initialize it, just in case */
						r.init();
						return (String) r.getInternal().paramGet("/reader/version/serial");
					} catch(Exception e) {
						throw new DeviceException(18);
					}
					
				} else {
					/* Search in MCU network */
					if(d.getMCU()==null) throw new DeviceException(20);
					// Only series 150 fails here. Other series without an MCU network device
					// continue with a null MAC.
					if(d.getMCU().getNetworkDevice()==null && CodeUtil.isTechSeries(d.getSpec(), "150")) throw new DeviceException(21);
					if(d.getMCU().getNetworkDevice()!=null)
						mac = d.getMCU().getNetworkDevice().getNetwork().getMacAddress();
				}
			}
			WelmevioCode code = d.getSpec().getCode();
			// With no code, the spec's string form is the serial.
			if(code==null) return d.getSpec().toString();
			// Without a MAC, the serial is the complete code alone. Otherwise it is code, "::" and
			// the formatted MAC.
			if(mac==null) return code.getCompleteCode();
			else return code.getCompleteCode()+"::"+NetworkUtil.toFormattedString(mac, true, "");
		} catch(DeviceException e) {
			throw e;
		} catch(Exception e) {
			// Other errors thrown inside the try reach callers as code 17 with the original as
			// cause.
			log.error("Error getting device Serial number", e);
			throw new DeviceException(17,e);
		}
	}

}

/*
 * Sends device-level and system-level configuration commands (save, reset, export, import) to an
 * AdvanNet server instance as resource requests through AdvanNetLibUtil. Every public method first
 * checks that no profile was given. The device methods build the resource path from the device ID,
 * report each failure to the DefaultDevice and rethrow it as an AdvanNetMessageException carrying
 * an error code; the system methods use fixed "/conf/..." paths and only rethrow. Exports come
 * back as an in-memory UTF-8 stream, and imports read the whole input stream into a string before
 * sending it. The load methods do nothing beyond the profile check.
 */
package com.welmevio.advannetlib.impl.device;

import com.welmevio.advannetlib.spec.AdvanNetConstants;
import com.welmevio.advannetlib.spec.AdvanNetLibException;
import com.welmevio.advannetlib.spec.AdvanNetMessageException;
import com.welmevio.advannetlib.spec.AdvanNetServerInstance;
import com.welmevio.advannetlib.spec.device.Device;
import com.welmevio.advannetlib.spec.device.DeviceException;
import com.welmevio.advannetlib.spec.device.DevicePersistence;
import com.welmevio.advannetlib.util.AdvanNetLibUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import net.ihg.util.FileUtil;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMapDumpException;
import net.ihg.util.xmap.XMapManager;
import net.ihg.util.xmap.XMapParseException;

public class DefaultDevicePersistence extends InitializableBase implements DevicePersistence {

	private static final ClassLog log = ClassLog.getClassLog("[DEVICE]");

	@Override
	public void onInit() {
		super.onInit();
		getConfigurationHelper();
	}

	public void loadConf(Device device, String profile) throws AdvanNetLibException {
		// Only the profile check runs here; no request is sent to the server.
		verifyProfile(device, profile);
	}

	public void persistConf(Device device, String profile) throws AdvanNetLibException {
		verifyProfile(device, profile);
		// The {0} placeholder takes the device ID, so device "d1" is addressed at a path under
		// "/devices/d1/".
		String resource = AdvanNetLibUtil.replaceVars("/devices/{0}/confSave", new String[]{device.getID()});
		try {
			((DefaultDevice) device).synch(device.getSystemMode().getActiveDeviceMode().getActiveReadMode());
			AdvanNetLibUtil.getResourceAsMap(device.getAdvanNetServerInstance(), resource);
		} catch (AdvanNetMessageException e) {
			// Rethrown as is so the catch-all below does not wrap an already-coded message
			// exception a second time.
			throw e;
		} catch (XMapParseException e) {
			((DefaultDevice) device).reportException(e, AdvanNetConstants.ERROR.FORMAT);
            // A parse failure is reported to the device as FORMAT but thrown to the caller as
            // PARSING.
            throw new AdvanNetMessageException(device.getAdvanNetServerInstance(), AdvanNetConstants.ERROR.PARSING, null, e);
        } catch (IOException e) {
        	((DefaultDevice) device).reportException(e, AdvanNetConstants.ERROR.IO);
            throw new AdvanNetMessageException(device.getAdvanNetServerInstance(), AdvanNetConstants.ERROR.IO, null, e);
        } catch (Exception e) {
        	((DefaultDevice) device).reportException(e, AdvanNetConstants.ERROR.INTERNAL_ERROR);
            throw new AdvanNetMessageException(device.getAdvanNetServerInstance(), AdvanNetConstants.ERROR.INTERNAL_ERROR, null, e);
        }
		
	}

	public void resetConf(Device device, String profile) throws AdvanNetLibException {
		verifyProfile(device, profile);
		// Unlike persistConf, reset sends the request without first synchronising the device, and
		// only parse and I/O failures are wrapped.
		String resource = AdvanNetLibUtil.replaceVars("/devices/{0}/confReset", new String[]{device.getID()});
		try {
			AdvanNetLibUtil.getResourceAsMap(device.getAdvanNetServerInstance(), resource);
		} catch (XMapParseException e) {
			((DefaultDevice) device).reportException(e, AdvanNetConstants.ERROR.FORMAT);
            throw new AdvanNetMessageException(device.getAdvanNetServerInstance(), AdvanNetConstants.ERROR.PARSING, null, e);
        } catch (IOException e) {
        	((DefaultDevice) device).reportException(e, AdvanNetConstants.ERROR.IO);
            throw new AdvanNetMessageException(device.getAdvanNetServerInstance(), AdvanNetConstants.ERROR.IO, null, e);
        }

	}

	public InputStream exportConf(Device device, String profile) throws AdvanNetLibException {
		verifyProfile(device, profile);
		String resource = AdvanNetLibUtil.replaceVars("/devices/{0}/confExport", new String[]{device.getID()});
		try {
			// The server response map is serialised with UTF-8 and the whole result is held in
			// memory, so the returned stream needs no closing of any remote resource.
			Map m = AdvanNetLibUtil.getResourceAsMap(device.getAdvanNetServerInstance(), resource);
			byte[] content = XMapManager.getDefaultParser().mapToBinary(null, m, "UTF-8", true);
			return new ByteArrayInputStream(content);
		} catch (XMapParseException e) {
			((DefaultDevice) device).reportException(e, AdvanNetConstants.ERROR.FORMAT);
            throw new AdvanNetMessageException(device.getAdvanNetServerInstance(), AdvanNetConstants.ERROR.PARSING, null, e);
        } catch (IOException e) {
        	((DefaultDevice) device).reportException(e, AdvanNetConstants.ERROR.IO);
            throw new AdvanNetMessageException(device.getAdvanNetServerInstance(), AdvanNetConstants.ERROR.IO, null, e);
        } catch (XMapDumpException e) {
        	((DefaultDevice) device).reportException(e, AdvanNetConstants.ERROR.FORMAT);
            throw new AdvanNetMessageException(device.getAdvanNetServerInstance(), AdvanNetConstants.ERROR.PARSING, null, e);
        }
	}

	public void importConf(Device device, InputStream conf, String profile) throws IOException, AdvanNetLibException {
		verifyProfile(device, profile);
		String resource = AdvanNetLibUtil.replaceVars("/devices/{0}/confImport", new String[]{device.getID()});
		// The input stream is read before the try, so an IOException while reading it reaches the
		// caller unwrapped and is not reported to the device.
		String content = FileUtil.inputStreamToString(conf);
		try {
			// Dump failures while sending the content map to PARSING, matching the parse-failure
			// case.
			AdvanNetLibUtil.putResource(device.getAdvanNetServerInstance(), resource, content);
		} catch (XMapParseException e) {
			((DefaultDevice) device).reportException(e, AdvanNetConstants.ERROR.FORMAT);
            throw new AdvanNetMessageException(device.getAdvanNetServerInstance(), AdvanNetConstants.ERROR.PARSING, null, e);
        } catch (IOException e) {
        	((DefaultDevice) device).reportException(e, AdvanNetConstants.ERROR.IO);
            throw new AdvanNetMessageException(device.getAdvanNetServerInstance(), AdvanNetConstants.ERROR.IO, null, e);
        } catch (XMapDumpException e) {
        	((DefaultDevice) device).reportException(e, AdvanNetConstants.ERROR.FORMAT);
            throw new AdvanNetMessageException(device.getAdvanNetServerInstance(), AdvanNetConstants.ERROR.PARSING, null, e);
        }
	}
	
	public void loadSystemConf(AdvanNetServerInstance advannet, String profile) throws AdvanNetLibException {
		// As with loadConf, only the profile is checked.
		verifyProfile(advannet, profile);
	}

	public void persistSystemConf(AdvanNetServerInstance advannet, String profile) throws AdvanNetLibException {
		verifyProfile(advannet, profile);
		// The system methods have no device to report to, so failures are only wrapped with the
		// server instance and an error code.
		String resource = "/conf/save";
		try {
			AdvanNetLibUtil.getResourceAsMap(advannet, resource);
		} catch (XMapParseException e) {
            throw new AdvanNetMessageException(advannet, AdvanNetConstants.ERROR.PARSING, null, e);
        } catch (IOException e) {
            throw new AdvanNetMessageException(advannet, AdvanNetConstants.ERROR.IO, null, e);
        }

	}

	public void resetSystemConf(AdvanNetServerInstance advannet, String profile) throws AdvanNetLibException {
		verifyProfile(advannet, profile);
		String resource = "/conf/reset";
		try {
			AdvanNetLibUtil.getResourceAsMap(advannet, resource);
		} catch (XMapParseException e) {
            throw new AdvanNetMessageException(advannet, AdvanNetConstants.ERROR.PARSING, null, e);
        } catch (IOException e) {
            throw new AdvanNetMessageException(advannet, AdvanNetConstants.ERROR.IO, null, e);
        }

	}

	public InputStream exportSystemConf(AdvanNetServerInstance advannet, String profile) throws AdvanNetLibException {
		verifyProfile(advannet, profile);
		String resource = "/conf/export";
		try {
			Map m = AdvanNetLibUtil.getResourceAsMap(advannet, resource);
			
			// Same serialisation as exportConf: UTF-8 bytes of the server's map, wrapped in an
			// in-memory stream.
			byte[] content = XMapManager.getDefaultParser().mapToBinary(null, m, "UTF-8", true);
			return new ByteArrayInputStream(content);
		} catch (XMapParseException e) {
            throw new AdvanNetMessageException(advannet, AdvanNetConstants.ERROR.PARSING, null, e);
        } catch (IOException e) {
            throw new AdvanNetMessageException(advannet, AdvanNetConstants.ERROR.IO, null, e);
        } catch (XMapDumpException e) {
            throw new AdvanNetMessageException(advannet, AdvanNetConstants.ERROR.PARSING, null, e);
        }
	}

	public void importSystemConf(AdvanNetServerInstance advannet, InputStream conf, String profile) throws AdvanNetLibException, IOException {
		verifyProfile(advannet, profile);
		String resource = "/conf/import";
		// As in importConf, a read failure on the input stream escapes before the try and is not
		// wrapped.
		String content = FileUtil.inputStreamToString(conf);
		try {
			AdvanNetLibUtil.putResource(advannet, resource, content);
		} catch (XMapParseException e) {
            throw new AdvanNetMessageException(advannet, AdvanNetConstants.ERROR.PARSING, null, e);
        } catch (IOException e) {
            throw new AdvanNetMessageException(advannet, AdvanNetConstants.ERROR.IO, null, e);
        } catch (XMapDumpException e) {
            throw new AdvanNetMessageException(advannet, AdvanNetConstants.ERROR.PARSING, null, e);
        }
	}
	
	
	/**
	 * A profile that ObjectHelper does not judge void is rejected, so only a void profile passes;
	 * the device form throws a DeviceException tied to the device.
	 */
	private void verifyProfile(Device device, String profile) throws DeviceException {
		if (!ObjectHelper.isVoid(profile)) {
			throw new DeviceException(device, AdvanNetConstants.ERROR.CONF_PROFILE_NOT_SUPPORTED);
		}
	}

	/**
	 * The server-level form throws a plain AdvanNetLibException, since no device is involved.
	 */
	private void verifyProfile(AdvanNetServerInstance advannet, String profile) throws AdvanNetLibException {
		if (!ObjectHelper.isVoid(profile)) {
			throw new AdvanNetLibException(AdvanNetConstants.ERROR.CONF_PROFILE_NOT_SUPPORTED);
		}
	}
	

}

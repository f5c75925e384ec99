package com.welmevio.spec.device;

import com.welmevio.spec.code.WelmevioCode;

import net.ihg.util.GenericVersion;
import net.ihg.util.xmap.XMLMarshallable;

/**
 * Product specification of a device: its code, family, series, release, version and firmware.
 */
public interface DeviceSpec extends XMLMarshallable, Comparable<DeviceSpec> {

	/** Major and minor version of the hardware. */
	public interface DeviceVersion extends XMLMarshallable {

		public String getMajor();

		public String getMinor();
	}

	/** Firmware version and minor revision. */
	public interface FirmwareVersion extends GenericVersion {

		public String getMinorRevision();
	}

	public WelmevioCode getCode();

	public String getFamily();

	public String getFamilyCode();

	public String getRelease();

	public String getSeries();

	public String getTechSeries();

	public DeviceVersion getVersion();

	public String getCompactCode();

	public String getCompactCodeWithoutRevision();

	public FirmwareVersion getFirmware();
}

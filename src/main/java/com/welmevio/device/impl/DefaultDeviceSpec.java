/*
 * Describes a device by family name and family code, release, series, technical series, a device
 * version, a firmware version and a parsed product code. Instances are filled in one of three
 * ways: onInit reads configuration, the setters assign fields directly, or fromXMap restores what
 * toXMap wrote. onInit reads either a compact JSON map under "def", handed to build, or separate
 * keys. Equality, hashing and ordering depend only on the code, so specs with different names but
 * equal codes are equal. Compact codes join familyCode with the version's major and minor parts,
 * and the two nested classes are the version and firmware types that build and setFirmware create.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.code.WelmevioCode;
import com.welmevio.spec.code.WelmevioCodeException;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.DeviceSpecSetter;
import com.welmevio.spec.model.FirmwareInfo;
import com.welmevio.util.CodeUtil;
import com.welmevio.util.DependenceUtil;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.DateUtil;
import net.ihg.util.GenericVersionSupport;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.Log;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class DefaultDeviceSpec extends InitializableBase implements DeviceSpec, DeviceSpecSetter {

	static{
		//register the spec classes with the factory
		ClassFactoryManager.getGlobal().getInstance("DEVICE_SPEC");
		// These two names match the "class" values that toXMap writes for this spec and its
		// version, so they must stay in step.
		ClassFactoryManager.getGlobal().getInstance("DEVICE_SPEC_VERSION");
	}
	
	@Override
	public void onInit(){
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		Object json = ch.getJSON("def");
		if(json != null){
			// A def that is present but not a map, such as a JSON array, is logged with its raw
			// text and stops initialisation.
			if(!(json instanceof Map)){
				Log.error("Invalid def: "+ch.getString("def"));
				throw new RuntimeException("INVALID DEVICE DEFINITION");
			}
			build((Map)json);
		}else{
			// family and release fall back to an empty string when absent, while familyCode and
			// series are read without a default.
			family = ch.getString("family", "");
			familyCode = ch.getString("familyCode");
			release = ch.getString("release", "");
			series = ch.getString("series");
			internalSeries = ch.getString("techSeries");
			// The technical series falls back to the public series when void, so getTechSeries
			// returns a value whenever series has one.
			if(ObjectHelper.isVoid(internalSeries)){
				internalSeries = series;
			}
			// Both are configured objects cast to the nested interfaces; an object of another type
			// fails here with ClassCastException.
			version = (DeviceVersion)ch.getObject("version");
			firmware = (FirmwareVersion)ch.getObject("firmware");
			String tmp = ch.getString("numericalCode");
			// With no numerical code, code stays null, and equals, hashCode and compareTo then
			// treat the spec as code-less.
			if(!ObjectHelper.isVoid(tmp)){
				try {
					code = CodeUtil.parseCode(tmp);
				} catch (WelmevioCodeException e1) {
					throw new RuntimeException(e1);
				}		
			}
		}
	}
	

	@SuppressWarnings("unchecked")
	private void build(Map json) {
		family = (String)json.get("fname");
		familyCode = (String)json.get("fcode");
		release = (String)json.get("rel");
		series = (String)json.get("series");
		internalSeries = (String)json.get("tech");
		if(ObjectHelper.isVoid(internalSeries)){
			internalSeries = series;
		}
		String tmp = (String)json.get("code");
		if(!ObjectHelper.isVoid(tmp)){
			try {
				code = CodeUtil.parseCode(tmp);
			} catch (WelmevioCodeException e1) {
				throw new RuntimeException(e1);
			}		
		}
		// The revision is taken from the code parsed just above, so this step has to come after
		// the parse.
		String rev = code.getProductRevision();
		version = new DefaultDeviceVersion(release+"-"+series, rev);
		String fwVersion = (String)json.get("fwv");
		String fwRev = (String)json.get("fwr");
		if(fwVersion != null && fwRev != null){
			firmware = new DefaultFirmwareVersion(fwVersion, fwRev);
		}
	}

	private String family;
	private String familyCode;
	private String series;
	private String release;
	/**
	 * Technical series. onInit and build copy series into it when it is void, but toXMap and
	 * fromXMap carry it exactly as stored.
	 */
	private String internalSeries;
	private DeviceVersion version;
	private FirmwareVersion firmware;
	/**
	 * Identity of the spec: equals, hashCode and compareTo look only at this field.
	 */
	private	WelmevioCode code;
	

	@Override
	public String getFamily() {
		return family;
	}

	@Override
	public String getFamilyCode() {
		return familyCode;
	}

	@Override
	public String getRelease() {
		return release;
	}

	@Override
	public DeviceVersion getVersion() {
		return version;
	}

	@Override
	public String getCompactCode() {
		// Appends the version's minor part, for example familyCode "AB" with major "R2-S5" and
		// minor "3" gives "AB-R2-S5-3".
		return getCompactCodeWithoutRevision()+"-"+getVersion().getMinor();
	}

	@Override
	public String getCompactCodeWithoutRevision() {
		// familyCode and the version's major part joined by a dash, for example "AB-R2-S5"; a
		// version must be set before this is called.
		return familyCode +"-"+ getVersion().getMajor();
	}

	@Override
	public FirmwareVersion getFirmware() {
		return firmware;
	}

	@Override
	public String toString() {
		return "["+familyCode+"] "+family+" - "+version+" (code "+code+")";
	}
	
	/**
	 * Two-part device version. It is filled by the package-private constructor that build uses, by
	 * onInit from "major" and an optional "minor", or by fromXMap, and toXMap labels it
	 * "DEVICE_SPEC_VERSION".
	 */
	public static class DefaultDeviceVersion extends InitializableBase implements DeviceVersion{
		
		private String major;
		private String minor;


		public DefaultDeviceVersion() {
			super();
		}

		DefaultDeviceVersion(String major, String minor) {
			super();
			this.major = major;
			this.minor = minor;
		}

		@Override
		public void onInit() {
			super.onInit();
			ConfigurationHelper ch = getConfigurationHelper();
			major = ch.getString("major");
			// minor defaults to an empty string, which toString treats as having no minor part.
			minor = ch.getString("minor","");
		}
		
		@Override
		public String getMajor() {
			return major;
		}
		
		@Override
		public String getMinor() {
			return minor;
		}
		
		@Override
		public String toString() {
			// The dash and minor part appear only when minor is not void: major "R2-S5" with minor
			// "3" gives "[fw. R2-S5-3]", and with an empty minor it gives "[fw. R2-S5]".
			return "[fw. "+getMajor()+(ObjectHelper.isVoid(getMinor())?"":"-"+getMinor())+"]";
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public Map toXMap() {
			Map m = new LinkedHashMap();
			XMLMarshallableUtil.setString(m, "class", "DEVICE_SPEC_VERSION");
			XMLMarshallableUtil.setString(m, "major", major);
			XMLMarshallableUtil.setString(m, "minor", minor);
			return m;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void fromXMap(Map m) throws InvalidFormatException {
			major = XMLMarshallableUtil.getString(m, "major");
			// No default is passed for minor here, unlike onInit.
			minor = XMLMarshallableUtil.getString(m, "minor");
		}

		public void addHiddenAttribute(String att) {
		}

		public void addHiddenAttributes(Collection<String> atts) {
		}
	}
	
	/**
	 * Firmware version built on the generic version support, whose version, minorRevision and date
	 * fields it reads and sets. The complete form joins version, revision and, when a date is set,
	 * a formatted date; toXMap relabels the class as "FW_VERSION".
	 */
	public static class DefaultFirmwareVersion extends GenericVersionSupport implements FirmwareVersion{
		
		public DefaultFirmwareVersion(){
			super();
		}
		
		
		public DefaultFirmwareVersion(String version, String revision) {
			super(version, revision);
		}

		@Override
		public void onInit() {
			super.onInit();
			ConfigurationHelper ch = getConfigurationHelper();
			version = ch.getString("version");
			// revision defaults to an empty string, which getCompleteVersion treats as no
			// revision.
			minorRevision = ch.getString("revision","");
		}

		@Override
		public String getVersion() {
			return version;
		}
		
		@Override
		public String getMinorRevision() {
			return minorRevision;
		}

		public String getId() {
			return DependenceUtil.getUniqueId(this);
		}

		@Override
		public int compareTo(Object o) {
			return 0;
		}
		
		protected void setVersion(String version){
			this.version = version;
		}
		
		protected void setRevision(String revision){
			minorRevision = revision;
		}
		
		protected void setDate(Date date){
			this.date = date;
		}
		
		@Override
		public String getCompleteVersion() {
			// Version "1.4" with revision "7" and no date gives "1.4-7". An empty revision returns
			// just "1.4", even when a date is set.
			if(!ObjectHelper.isVoid(getMinorRevision())){
				if(date != null){
					return getVersion()+"-"+getMinorRevision()+"-"+DateUtil.toNiceDateString(date);
				}else{
					return getVersion()+"-"+getMinorRevision();
				}
			}else{
				return getVersion();
			}
			
		}
		
		@Override
		public String toString() {
			return "["+getCompleteVersion()+"]";
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public Map toXMap() {
			// Keeps every entry from the parent's map and overwrites only "class".
			Map m = super.toXMap();
			XMLMarshallableUtil.setString(m, "class", "FW_VERSION");
			return m;
		}
	}


	public void setVersion(DeviceVersion version) {
		this.version = version;		
	}


	@Override
	public void setFirmware(FirmwareVersion firmware) {
		this.firmware = firmware;				
	}


	@Override
	public void setFirmware(FirmwareInfo firmware) {
		if(firmware != null){
			// Both parts of the info are turned into strings by concatenation with an empty
			// string; a null info leaves the current firmware unchanged.
			this.firmware = new DefaultFirmwareVersion(""+firmware.getFirmwareVersion(), ""+firmware.getFirmwareRevision());
		}
	}


	@Override
	public void setCode(WelmevioCode code) {
		this.code = code;			
	}


	@Override
	public WelmevioCode getCode() {
		return this.code;
	}

	/**
	 * Keys here must match the ones fromXMap reads. The technical series is written as stored,
	 * with no fallback to series.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map toXMap() {
		// Release and tech series are written along with the other fields.
		Map m = new LinkedHashMap();
		XMLMarshallableUtil.setString(m, "class", "DEVICE_SPEC");
		XMLMarshallableUtil.setString(m, "family", family);
		XMLMarshallableUtil.setString(m, "familyCode", familyCode);
		XMLMarshallableUtil.setString(m, "series", series);
		XMLMarshallableUtil.setString(m, "release", release);
		XMLMarshallableUtil.setString(m, "techSeries", internalSeries);
		XMLMarshallableUtil.setObject(m, "version", version);
		XMLMarshallableUtil.setObject(m, "firmware", firmware);
		XMLMarshallableUtil.setObject(m, "code", code);
		return m;
	}


	@SuppressWarnings("unchecked")
	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		// Restores each field from the keys toXMap writes. Unlike onInit, it applies no defaults
		// and no series fallback, and the casts fail if a nested object has another type.
		family = XMLMarshallableUtil.getString(m, "family");
		familyCode = XMLMarshallableUtil.getString(m, "familyCode");
		series = XMLMarshallableUtil.getString(m, "series");
		release = XMLMarshallableUtil.getString(m, "release");
		internalSeries = XMLMarshallableUtil.getString(m, "techSeries");
		version = (DeviceVersion)XMLMarshallableUtil.getObject(m, "version");
		firmware = (FirmwareVersion)XMLMarshallableUtil.getObject(m, "firmware");
		code = (WelmevioCode)XMLMarshallableUtil.getObject(m, "code");
	}


	public void addHiddenAttribute(String att) {
	}


	public void addHiddenAttributes(Collection<String> atts) {
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof DeviceSpec)){
			return false;
		}
		DeviceSpec other = (DeviceSpec)obj;
		// Codes that are equal, or both null, make two specs equal. For example, two specs with
		// different family names but the same code are equal. Any DeviceSpec implementation can be
		// on the other side, because it is compared through getCode.
		return getCode() == null ? other.getCode() == null : getCode().equals(other.getCode());
	}

	@Override
	public int hashCode() {
		// Matches equals: only the code contributes, and every code-less spec hashes to 0.
		return code == null ? 0 : code.hashCode();
	}


	/**
	 * Ordering follows the code. A null other gives 10, a code-less spec against one with a code
	 * gives -10, and two code-less specs tie at 0; otherwise the code's own compareTo decides.
	 */
	@Override
	public int compareTo(DeviceSpec other) {
		if(other == null){
			return 10;
		}
		if(code == null && other.getCode() != null){
			return -10;
		}
		if(code == null && other.getCode() == null){
			return 0;
		}
		return code.compareTo(other.getCode());
	}


	@Override
	public String getSeries() {
		return series;
	}


	@Override
	public String getTechSeries() {
		return internalSeries;
	}
}

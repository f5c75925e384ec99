/*
 * Holds a dotted version, a minor revision and an optional date, set by the constructor, by
 * onInit() from the configuration keys version and revision, or by fromXMap(). compareTo() orders
 * by version and then by revision; equals() builds on it, and hashCode() hashes the version so
 * that versions it equates hash alike.
 */
package net.ihg.util;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * Base version: dotted version, minor revision and date. Versions compare part by part
 * (numerically where both parts are numbers), then by revision. Configured with version,
 * revision; marshalled with version, revision, date.
 */
public class GenericVersionSupport extends InitializableBase implements GenericVersion {

	protected String version;
	protected String minorRevision;
	protected Date date;

	public GenericVersionSupport() {
	}

	public GenericVersionSupport(String version, String revision) {
		this.version = version;
		this.minorRevision = revision;
	}

	@Override
	public void onInit() {
		super.onInit();
		version = getConfigurationHelper().getString("version");
		minorRevision = getConfigurationHelper().getString("revision", "");
	}

	public String getVersion() {
		return version;
	}

	public String getMinorRevision() {
		return minorRevision;
	}

	public Date getDate() {
		return date;
	}

	public String getVersionRevision() {
		// Example: "2.1.3" splits into three parts and gives "3"; "2.1" or a null version gives
		// null.
		String[] parts = version == null ? new String[0] : version.split("\\.");
		return parts.length >= 3 ? parts[2] : null;
	}

	public String getCompleteVersion() {
		// A null or blank revision, as isVoid tests it, leaves only the version, even when a date
		// is set.
		if (ObjectHelper.isVoid(minorRevision)) return version;
		if (date != null) return version + "-" + minorRevision + "-" + DateUtil.toNiceDateString(date);
		return version + "-" + minorRevision;
	}

	public int compareTo(Object o) {
		// Anything that is not a GenericVersion sorts below this one.
		if (!(o instanceof GenericVersion)) return 1;
		int c = compareDotted(version, ((GenericVersion) o).getVersion());
		// Revisions are compared only when the other side is also a GenericVersionSupport, because
		// the interface offers no minorRevision.
		if (c != 0 || !(o instanceof GenericVersionSupport)) return c;
		return compareDotted(minorRevision, ((GenericVersionSupport) o).minorRevision);
	}

	private static int compareDotted(String a, String b) {
		// Null sorts first, and two nulls are equal.
		if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
		String[] pa = a.split("\\."), pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			// Missing parts count as "0", so "1.2" equals "1.2.0". All-digit parts compare as
			// numbers, so "1.10" is above "1.9"; other parts compare as text.
			String x = i < pa.length ? pa[i] : "0", y = i < pb.length ? pb[i] : "0";
			int c;
			if (x.matches("\\d+") && y.matches("\\d+")) c = Long.compare(Long.parseLong(x), Long.parseLong(y));
			else c = x.compareTo(y);
			if (c != 0) return c;
		}
		return 0;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map toXMap() {
		Map m = new LinkedHashMap();
		m.put("class", ClassFactoryUtil.getJavaClassnameAlias(this));
		XMLMarshallableUtil.setString(m, "version", version);
		XMLMarshallableUtil.setString(m, "revision", minorRevision);
		XMLMarshallableUtil.setDate(m, "date", date);
		return m;
	}

	@SuppressWarnings("rawtypes")
	public void fromXMap(Map m) throws InvalidFormatException {
		version = XMLMarshallableUtil.getString(m, "version");
		minorRevision = XMLMarshallableUtil.getString(m, "revision", "");
		date = XMLMarshallableUtil.getDate(m, "date");
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GenericVersionSupport && compareTo(o) == 0;
	}

	@Override
	public int hashCode() {
		return dottedHash(version);
	}

	private static int dottedHash(String s) {
		if (s == null) return 0;
		String[] p = s.split("\\.");
		int n = p.length;
		while (n > 0 && p[n - 1].matches("0+")) n--;
		int h = 1;
		for (int i = 0; i < n; i++)
			h = 31 * h + (p[i].matches("\\d+") ? p[i].replaceFirst("^0+(?=\\d)", "") : p[i]).hashCode();
		return h;
	}

	@Override
	public String toString() {
		return String.valueOf(getCompleteVersion());
	}
}

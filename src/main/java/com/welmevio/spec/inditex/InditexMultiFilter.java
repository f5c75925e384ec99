package com.welmevio.spec.inditex;

import java.util.HashSet;
import java.util.Set;

import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;

/**
 * Accepts the EPCs of one version whose brand, section and type are in the configured lists. An
 * empty list accepts any value; a disabled filter accepts every EPC.
 */
public class InditexMultiFilter {
	private final int version;
	private final Set<Integer> brands = new HashSet<Integer>();
	private final Set<Integer> sections = new HashSet<Integer>();
	private final Set<Integer> types = new HashSet<Integer>();
	private boolean enabled = true;

	public InditexMultiFilter(int version) {
		this.version = version;
	}

	/** Comma-separated numbers; null or empty adds none. */
	public void addBrands(String csv) {
		add(brands, csv);
	}

	public void addSection(String csv) {
		add(sections, csv);
	}

	public void addTypes(String csv) {
		add(types, csv);
	}

	private static void add(Set<Integer> set, String csv) {
		if (!ObjectHelper.isVoid(csv)) {
			for (String s : StringUtil.toList(csv, ",")) {
				set.add(Integer.parseInt(s.trim()));
			}
		}
	}

	public void setIsEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean accepts(InditexEPC_V1 epc) {
		if (!enabled) {
			return true;
		}
		return epc.getVersion() == version && in(brands, epc.getBrand()) && in(sections, epc.getSection())
				&& in(types, epc.getType());
	}

	private static boolean in(Set<Integer> set, int value) {
		return set.isEmpty() || set.contains(value);
	}

	@Override
	public String toString() {
		return "InditexMultiFilter[version=" + version + " enabled=" + enabled + " brands=" + brands + " sections=" + sections
				+ " types=" + types + "]";
	}
}

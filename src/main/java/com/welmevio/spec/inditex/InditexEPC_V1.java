package com.welmevio.spec.inditex;

import com.welmevio.spec.model.TagDataX;

import net.ihg.util.HexStringX;

/**
 * Decoder of the garment fields a retailer EPC carries (version, brand, section, type, active).
 * The field layout is not given in this project; the one used here is: byte 0 the version (bits 7-3), byte 1
 * the brand (high nibble) and section (low nibble), byte 2 the type (bits 7-6) and the active flag
 * (bit 5). One instance is reused: loadData replaces its fields.
 */
public class InditexEPC_V1 {
	private int version;
	private int brand;
	private int section;
	private int type;
	private boolean active;

	public static InditexEPC_V1 buildInditexEPC() {
		return new InditexEPC_V1();
	}

	public InditexEPC_V1 loadData(TagDataX tag) {
		return loadData(HexStringX.getArrayFromHexString(tag.getEPC().toHexString()));
	}

	/** Throws IllegalArgumentException when the EPC is shorter than 3 bytes. */
	public InditexEPC_V1 loadData(byte[] epc) {
		if (epc == null || epc.length < 3) {
			throw new IllegalArgumentException("EPC too short for the Inditex fields");
		}
		version = (epc[0] >> 3) & 0x1F;
		brand = (epc[1] >> 4) & 0x0F;
		section = epc[1] & 0x0F;
		type = (epc[2] >> 6) & 0x03;
		active = (epc[2] & 0x20) != 0;
		return this;
	}

	public int getVersion() {
		return version;
	}

	public int getBrand() {
		return brand;
	}

	public int getSection() {
		return section;
	}

	public int getType() {
		return type;
	}

	public boolean isActive() {
		return active;
	}
}

package com.welmevio.spec.hid;

import java.util.List;

/**
 * Text to be typed by a USB HID keyboard emulator, as units of text each with its own modifier
 * keys.
 */
public interface Sendable {

	/** USB HID keyboard modifier bits. */
	public enum Modifiers {
		CTRL_LEFT(0x01), SHIFT_LEFT(0x02), ALT_LEFT(0x04), GUI_LEFT(0x08), CTRL_RIGHT(0x10), SHIFT_RIGHT(0x20), ALT_RIGHT(0x40), GUI_RIGHT(0x80);

		private final int code;

		Modifiers(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/** A modifier is valid when it is one single bit of the modifier byte. */
		public boolean isValid() {
			return code > 0 && code <= 0xFF && Integer.bitCount(code) == 1;
		}
	}

	public interface SendableUnit {
		public String getText();

		public List<Modifiers> getModifiers();
	}

	public void clear();

	public void addUnit(SendableUnit unit);

	public List<SendableUnit> getUnits();

	/**
	 * The modifier parameter of the HID emulator: the code of each modifier in one byte, the first
	 * modifier in the lowest byte (0x02 then 0x04 give 0x0402).
	 */
	public static int fromList(List<Modifiers> mods) {
		int value = 0;
		int index = 0;
		for (Modifiers m : mods) {
			value |= (m.getCode() & 0xFF) << (index * 8);
			index++;
		}
		return value;
	}
}
